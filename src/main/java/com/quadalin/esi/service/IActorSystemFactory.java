package com.quadalin.esi.service;

import akka.actor.ActorSystem;

/**
 * Service that offers the server's one actor system to other bundles.
 */
public interface IActorSystemFactory
{
    ActorSystem getActorSystem();
}
