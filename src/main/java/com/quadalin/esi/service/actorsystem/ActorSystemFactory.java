/*
 * Creates one actor system, held in a static field shared by all instances, when the component is
 * activated. On success it publishes a server status service, binds a Kryo class registry taken
 * from that system, and logs the system's address and cluster seeds. Status goes from STARTING
 * (set once when the class loads) to RUNNING after activation, then to STOPING and STOPPED on
 * deactivation. Other bundles call registerClass to add serializable classes, and each class name
 * and id is checked against earlier ones before it reaches the registry, so activation must come
 * first.
 */
package com.quadalin.esi.service.actorsystem;

import akka.actor.ActorSystem;
import akka.actor.ExtendedActorSystem;

import com.esotericsoftware.kryo.Serializer;
import com.quadalin.esi.common.y;
import com.quadalin.esi.config.EsiConfigService;
import com.quadalin.esi.serializer.ClassRegistrarSerializer;
import com.quadalin.esi.serializer.ClassRegistration;
import com.quadalin.esi.serializer.KryoSerializer;
import com.quadalin.esi.service.IActorSystemFactory;
import com.quadalin.esi.service.IKryoRegistrationSvc;
import com.quadalin.esi.service.IServerStatus;
import com.quadalin.esi.service.actorsystem.internal.ActorSystemConstants;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigException;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Set;
import java.util.TreeSet;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is responsible for providing a means to
 * construct and destroy the ActorSystem used by the TWC.
 */
public class ActorSystemFactory implements IActorSystemFactory, IKryoRegistrationSvc {

    /**
     * Static, so every instance sees the same system; null means none has been created yet,
     * creation failed, or the last owner shut it down.
     */
    private static ActorSystem system = null;
    private EsiConfigService esiConfigService;
    private static final Logger LOG = LoggerFactory.getLogger( ActorSystemFactory.class );

    /**
     * Maps each class name to its id, and together with kryoIDs keeps names and ids one-to-one;
     * both are per instance, not shared like the system.
     */
    private final HashMap<String, Integer> registrationMap = new HashMap<String, Integer>();
    /**
     * Only used for membership checks, which catch an id already taken by a different class name.
     */
    private Set<Integer> kryoIDs = new TreeSet<Integer>();
    private ClassRegistrarSerializer classRegistry;

    private ServiceRegistration<IServerStatus> bundleStatusService;

    /**
     * Runs once when the class is loaded, before any activation.
     */
    static
    {
        BundleStatus.getInstance().setStatus(IServerStatus.ServerStatus.STARTING);
    }

   @Override
   public ActorSystem getActorSystem()
   {
      // Null before activation, after the owning instance deactivates, or when creation failed.
      return system;
   }

    protected void activate( BundleContext context )
    {
        // A later activation while a system exists reuses it and registers no status service, so
        // that instance's bundleStatusService stays null.
        if(system == null)
        {
            try
            {
                EsiOsgiActorSystemFactory factory =
                        EsiOsgiActorSystemFactory.createOsgiActorSystemFactory( context, esiConfigService );
                // The name comes from esi.system.name, so setEsiConfigService must be called
                // before activation.
                system = factory.createActorSystem( getActorSystemName( context ) );
            }
            catch(ConfigException e)
            {
                // Configuration errors get their own message; both failure paths leave system
                // null, so the setup steps below are skipped.
                LOG.error("Incorrect server configuration", e);
                y.a();
            }
            catch( Exception e )
            {
                // A netty ChannelException is reported by its message only
                try
                {
                    // The netty exception class is matched by its name string, so this code needs
                    // no netty types on its classpath.
                    if(e.getClass().getName().equals( "org.jboss.netty.channel.ChannelException" ))
                    {
                        LOG.error( e.getMessage() );
                    }
                    else
                    {
                        LOG.error( "Unable to create the actorSystem.", e );
                    }
                }
                catch( ConfigException cex )
                {
                    throw cex;
                }

                y.a();
            }

            try
            {
                // Needed because the failure paths above do not return.
                if(system != null)
                {
                    try
                    {
                        // A missing esi.server.status.maxLine key is only logged, and activation
                        // goes on without setting the limit.
                        BundleStatus.getInstance().setMaxMessages(system.settings().config().getInt("esi.server.status.maxLine"));
                    }
                    catch(ConfigException e)
                    {
                        LOG.error("Unable to maximum messages for server's status from configuration file.", e);
                    }

                    // Keeping this handle also marks this instance as the owner of the shared
                    // system for deactivate.
                    bundleStatusService = context.
                            registerService( IServerStatus.class, BundleStatus.getInstance(), null );

                    // Must follow creation because the registry is taken from the new system.
                    startClassRegistrationService(context);
                    printActorSystemConfiguration();
                }
            }
            catch( IllegalStateException ex )
            {
                throw ex;
            }
        }
        else
        {
            LOG.debug( "Multiple activation of ActorSystemFactory" );
            BundleStatus.getInstance().addMessage("Multiple activation of ActorSystemFactory");
        }

        // RUNNING is set only when a system exists; after a failed creation the status stays at
        // whatever was set before.
        if(system != null)
        {
            BundleStatus.getInstance().setStatus(IServerStatus.ServerStatus.RUNNING);
        }
        LOG.info( ActorSystemFactory.class.getSimpleName() + " activated" );
    }

    protected void deactivate( BundleContext context )
    {
        try
        {
            // STOPING and then STOPPED are set on every deactivation, whether or not this instance
            // owned the system.
            BundleStatus.getInstance().setStatus(IServerStatus.ServerStatus.STOPING);
            if (bundleStatusService != null)
            {

                try
                {
                    // The status service is withdrawn before the system is shut down.
                    bundleStatusService.unregister();
                    if(LOG != null)
                    {
                        LOG.info( "Unregister BundleStatus Service." );
                    }

                }
                catch(ConfigException e)
                {
                    throw e;
                }
            }

            // Only the instance that created the shared system registered the status service, so only
            // it shuts the system down and clears it for the next activation.
            if(system != null && bundleStatusService != null)
            {
                system.shutdown();
                // Clearing the static lets a later activation build a new system.
                system = null;
            }
        }
        catch(ConfigException e)
        {
            throw e;
        }

        BundleStatus.getInstance().setStatus(IServerStatus.ServerStatus.STOPPED);
        LOG.info( ActorSystemFactory.class.getSimpleName() + " deactivated" );
    }

    public void setEsiConfigService(EsiConfigService esiConfigService)
    {
        this.esiConfigService = esiConfigService;
    }

    public String getActorSystemName(BundleContext context)
    {
        // Reads the name from the config service's configuration, not from the bundle context.
        return esiConfigService.getConfig().getString( "esi.system.name" );
    }

    /************************************************************************************************
     * Handle class registration to allow serialization before sending remote messages of such type
     ************************************************************************************************/
    private void startClassRegistrationService(BundleContext context)
    {
        initializeClassRegistry(system);
    }

    private void initializeClassRegistry(ActorSystem system)
    {
        // registerClass adds entries to whichever registry was stored here.
        classRegistry = KryoSerializer.get((ExtendedActorSystem)system);
    }

    /**
     * Register extra classes and the serializer that might be used.
     *
     * @param clazz The class to register
     * @param id A unique ID for this class
     * @param serializer A special serializer for this class
     */
    @Override
    public void registerClass(Class<?> clazz, int id, Serializer<?> serializer) {
        try
        {
            // Example: registering Foo with 5 and then Foo with 5 again gives false and a warning;
            // Foo with 6, or Bar with 5, throws IllegalStateException.
            if (canRegister(clazz, id)) {
                try
                {
                    // The maps are updated before the registry call, so if that call throws, the
                    // class still counts as registered and a retry with the same id is treated as
                    // a duplicate.
                    registrationMap.put(clazz.getName(), id);
                    kryoIDs.add(id);
                    if (LOG.isDebugEnabled()) {
                        LOG.debug(MessageFormat.format(
                                "Registering class {0} with id {1}", clazz.getName(), id));
                    }
                }
                catch( ConfigException e )
                {
                    throw e;
                }

                // The raw type lets the wildcard Class and Serializer types go into one
                // registration.
                ClassRegistration registration = new ClassRegistration(clazz, id, serializer);
                // Needs activate to have set classRegistry first; otherwise this call fails on
                // null.
                classRegistry.addClassRegistration(registration);
            } else {
                LOG.warn("Class " + clazz.getName() + " is already registered");
            }
        }
        catch( ConfigException e )
        {
            throw e;
        }
    }

    private boolean canRegister(Class<?> clazz, int id) {
        // A known name with the same id is a harmless duplicate and returns false; a different id
        // for that name is an error.
        if (registrationMap.containsKey(clazz.getName())) {
            int foundId = registrationMap.get(clazz.getName());
            try
            {
                if (foundId != id) {
                    throw new IllegalStateException(
                            String.format("Attempted to register the class %s with id %d but it was already registered with %d", clazz.getName(), id, foundId));
                }
            }
            catch( ConfigException e )
            {
                throw e;
            }

            LOG.warn(
                    String.format("Attempted to re-register the class %s with id %d, but it is already registered under that ID.", clazz.getName(), id));
            return false;
        } else {
            try
            {
                // A new name whose id is already used by another class is rejected, since every id
                // must map to one class.
                if (kryoIDs.contains(id)) {
                    throw new IllegalStateException(
                            String.format("Attempted to register the class %s with id %d but this id has already been assigned", clazz.getName(), id));
                }
            }
            catch( ConfigException e )
            {
                throw e;
            }
            return true;
        }
    }

    private void printActorSystemConfiguration()
    {
        Config config = system.settings().config();
        // Both keys are required; a missing one throws ConfigException out of activate, because
        // only IllegalStateException is caught around this call.
        String hostname = config.getString("akka.remote.netty.tcp.hostname");
        String port = config.getString("akka.remote.netty.tcp.port");
        LOG.info("Actor system: {}, Address: {}:{}, Path: {}", system.name(), hostname, port,
                ((ExtendedActorSystem) system).provider().rootPath());
        // The seed node list is read under the key defined in ActorSystemConstants.
        LOG.info("Cluster seeds: " + config.getList(ActorSystemConstants.PROPERTY_TWC_CLUSTER_SEED_NODES));
    }
}
