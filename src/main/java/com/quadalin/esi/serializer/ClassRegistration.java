package com.quadalin.esi.serializer;

import com.esotericsoftware.kryo.Serializer;

/**
 * A class with its unique Kryo id and the serializer that writes it.
 */
public class ClassRegistration<T>
{
    private final Class<T> clazz;
    private final int id;
    private final Serializer<T> serializer;

    public ClassRegistration(Class<T> clazz, int id, Serializer<T> serializer)
    {
        this.clazz = clazz;
        this.id = id;
        this.serializer = serializer;
    }

    public Class<T> getClazz()
    {
        return clazz;
    }

    public int getId()
    {
        return id;
    }

    public Serializer<T> getSerializer()
    {
        return serializer;
    }
}
