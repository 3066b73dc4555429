package com.quadalin.esi.serializer;

/**
 * A serializer that takes class registrations before it writes messages of those classes.
 */
public interface ClassRegistrarSerializer
{
    void addClassRegistration(ClassRegistration<?> registration);
}
