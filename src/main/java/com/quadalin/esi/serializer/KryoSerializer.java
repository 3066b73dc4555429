package com.quadalin.esi.serializer;

import akka.actor.ExtendedActorSystem;
import akka.serialization.JSerializer;
import akka.serialization.SerializationExtension;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

/**
 * The actor system's Kryo serializer for remote messages. Kryo is not thread-safe, so every use of
 * it is synchronized on this serializer.
 */
public class KryoSerializer extends JSerializer implements ClassRegistrarSerializer
{
    /**
     * The identifier under which the actor system's serialization knows this serializer.
     */
    public static final int IDENTIFIER = 7531;

    private final Kryo kryo = new Kryo();

    public KryoSerializer(ExtendedActorSystem system)
    {
        kryo.setClassLoader( system.dynamicAccess().classLoader() );
    }

    /**
     * Returns the instance that the system's serialization uses.
     */
    public static KryoSerializer get(ExtendedActorSystem system)
    {
        return (KryoSerializer) SerializationExtension.get( system ).serializerByIdentity().apply( IDENTIFIER );
    }

    @Override
    public synchronized void addClassRegistration(ClassRegistration<?> registration)
    {
        kryo.register( registration.getClazz(), registration.getSerializer(), registration.getId() );
    }

    @Override
    public int identifier()
    {
        return IDENTIFIER;
    }

    @Override
    public boolean includeManifest()
    {
        return false;
    }

    @Override
    public synchronized byte[] toBinary(Object o)
    {
        Output output = new Output( 256, -1 );
        kryo.writeClassAndObject( output, o );
        return output.toBytes();
    }

    @Override
    public synchronized Object fromBinaryJava(byte[] bytes, Class<?> manifest)
    {
        return kryo.readClassAndObject( new Input( bytes ) );
    }
}
