/*
 * Runs a real OSGi framework, found through ServiceLoader, and drives one ActorSystemFactory
 * through activation, a duplicate activation, status trimming, Kryo class registration and
 * deactivation. Each test leaves the shared static factory and the BundleStatus singleton in the
 * state the next one expects, so skipping or reordering tests breaks the later ones.
 */
package com.quadalin.esi.service.actorsystem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import akka.actor.ActorSystem;
import akka.serialization.Serializer;
import akka.serialization.SerializationExtension;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.quadalin.esi.config.EsiConfigService;
import com.quadalin.esi.service.IServerStatus;

import java.net.Socket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.TimeoutException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

import scala.concurrent.duration.Duration;

/**
 * Drives ActorSystemFactory as SCR does, in an embedded framework. The actor system is static and
 * shared, so the tests run in name order: the first activates, the last deactivates.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ActorSystemFactoryTest
{
    private static Framework framework;
    private static BundleContext context;
    private static ActorSystemFactory factory;

    @BeforeClass
    public static void startFramework() throws Exception
    {
        Map<String, String> settings = new HashMap<String, String>();
        // A fresh temporary storage directory keeps bundles cached by earlier runs out of this
        // framework.
        settings.put( "org.osgi.framework.storage", Files.createTempDirectory( "felix" ).toString() );
        // Takes the first FrameworkFactory listed on the classpath; if there is none, next throws
        // NoSuchElementException.
        framework = ServiceLoader.load( FrameworkFactory.class ).iterator().next().newFramework( settings );
        framework.start();
        context = framework.getBundleContext();
    }

    @AfterClass
    public static void stopFramework() throws Exception
    {
        framework.stop();
        // stop returns before the framework has stopped, so this waits up to 10000 ms for it.
        framework.waitForStop( 10000 );
    }

    @Test
    public void test1ActivationStartsSystemAndPublishesRunningStatus() throws Exception
    {
        factory = new ActorSystemFactory();
        // The singleton must already read STARTING before activate runs.
        assertEquals( IServerStatus.ServerStatus.STARTING, BundleStatus.getInstance().getStatus() );
        // The config service is set before activate, as SCR binds references before it activates a
        // component.
        factory.setEsiConfigService( new EsiConfigService() );
        factory.activate( context );

        ActorSystem system = factory.getActorSystem();
        assertEquals( "esi", system.name() );
        // Connecting to port 2552 on the loopback address throws unless the new system is
        // listening there.
        new Socket( "127.0.0.1", 2552 ).close();
        // Reads the status through the service registry rather than the singleton, to show that
        // activation published the service.
        IServerStatus status = context.getService( context.getServiceReference( IServerStatus.class ) );
        assertEquals( IServerStatus.ServerStatus.RUNNING, status.getStatus() );
    }

    @Test
    public void test2SecondActivationKeepsTheOneSystem()
    {
        ActorSystemFactory second = new ActorSystemFactory();
        second.setEsiConfigService( new EsiConfigService() );
        second.activate( context );

        // A second component activation must hand back the same system, not start another.
        assertSame( factory.getActorSystem(), second.getActorSystem() );
        assertTrue( BundleStatus.getInstance().getMessages().contains( "Multiple activation of ActorSystemFactory" ) );
        second.deactivate( context );
        // Deactivating the second instance must leave the shared system up, so waiting one second
        // for its termination times out.
        assertThrows( TimeoutException.class, () -> factory.getActorSystem().awaitTermination( Duration.create( 1, "s" ) ) );
    }

    @Test
    public void test3StatusKeepsNewestMaxLineMessages()
    {
        // With a limit of 100, as the assertions expect, adding 150 messages drops message 0 to
        // message 49 and keeps 50 to 149 in order.
        for(int i = 0; i < 150; i++)
        {
            BundleStatus.getInstance().addMessage( "message " + i );
        }
        List<String> messages = BundleStatus.getInstance().getMessages();
        assertEquals( 100, messages.size() );
        assertEquals( "message 50", messages.get( 0 ) );
        assertEquals( "message 149", messages.get( 99 ) );
    }

    @Test
    public void test4RegisteredClassIsWrittenWithItsIdAndSerializer()
    {
        factory.registerClass( Point.class, 100, new PointSerializer() );

        // Looks up whichever serializer the actor system binds to Point, which must be the Kryo
        // one for the bytes below to match.
        Serializer serializer = SerializationExtension.get( factory.getActorSystem() ).findSerializerFor( new Point( 3, 4 ) );
        byte[] bytes = serializer.toBinary( new Point( 3, 4 ) );
        // Kryo writes a registered id as id + 2 and 1 for a new reference; PointSerializer then
        // writes x and y as fixed ints.
        assertArrayEquals( new byte[] { 102, 1, 0, 0, 0, 3, 0, 0, 0, 4 }, bytes );
        // No class is passed: the id in the bytes tells Kryo to use PointSerializer, and the
        // record's equals compares x and y.
        assertEquals( new Point( 3, 4 ), serializer.fromBinary( bytes ) );
    }

    @Test
    public void test5RegistrationRulesForClassesAndIds()
    {
        // Point already has id 100 from the previous test, so repeating the same registration must
        // not throw.
        factory.registerClass( Point.class, 100, new PointSerializer() );
        assertEquals( "Attempted to register the class " + Point.class.getName() + " with id 101 but it was already registered with 100",
                assertThrows( IllegalStateException.class, () -> factory.registerClass( Point.class, 101, null ) ).getMessage() );
        assertEquals( "Attempted to register the class java.lang.String with id 100 but this id has already been assigned",
                assertThrows( IllegalStateException.class, () -> factory.registerClass( String.class, 100, null ) ).getMessage() );
    }

    @Test
    public void test6DeactivationShutsSystemDownAndReactivationStartsANewOne()
    {
        // Kept so the old system can still be checked after deactivation.
        ActorSystem system = factory.getActorSystem();
        factory.deactivate( context );

        assertEquals( IServerStatus.ServerStatus.STOPPED, BundleStatus.getInstance().getStatus() );
        // Deactivation must also unregister the IServerStatus service.
        assertNull( context.getServiceReference( IServerStatus.class ) );
        // Blocks with no time limit until shutdown completes.
        system.awaitTermination();
        assertTrue( system.isTerminated() );
        // Reactivating the same instance must give a running system; the last deactivate leaves
        // none running for stopFramework.
        factory.activate( context );
        assertFalse( factory.getActorSystem().isTerminated() );
        factory.deactivate( context );
    }

    record Point(int x, int y)
    {
    }

    /**
     * Writes x then y as 4-byte big-endian ints, the layout test4 checks; read must take them back
     * in the same order.
     */
    static class PointSerializer extends com.esotericsoftware.kryo.Serializer<Point>
    {
        @Override
        public void write(Kryo kryo, Output output, Point point)
        {
            output.writeInt( point.x() );
            output.writeInt( point.y() );
        }

        @Override
        public Point read(Kryo kryo, Input input, Class<Point> type)
        {
            return new Point( input.readInt(), input.readInt() );
        }
    }
}
