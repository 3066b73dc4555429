package com.quadalin.esi.service;

import com.esotericsoftware.kryo.Serializer;

/**
 * Service that registers classes with a Kryo id and serializer for remote messages.
 */
public interface IKryoRegistrationSvc
{
    void registerClass(Class<?> clazz, int id, Serializer<?> serializer);
}
