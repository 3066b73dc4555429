/*
 * Builds an Akka OSGi actor system factory for a bundle, using the settings EsiConfigService loads
 * and Akka's own actor class loader as the fallback for classes the bundle cannot see.
 */
package com.quadalin.esi.service.actorsystem;

import akka.osgi.OsgiActorSystemFactory;

import com.quadalin.esi.config.EsiConfigService;
import com.typesafe.config.Config;

import org.osgi.framework.BundleContext;

import scala.Option;

/**
 * Creates actor systems for a bundle with the server's settings.
 */
public class EsiOsgiActorSystemFactory extends OsgiActorSystemFactory
{
    public EsiOsgiActorSystemFactory(BundleContext context, Config config)
    {
        // Option.apply gives None if the loader is null.
        super( context, Option.apply( OsgiActorSystemFactory.akkaActorClassLoader() ), config );
    }

    public static EsiOsgiActorSystemFactory createOsgiActorSystemFactory(BundleContext context,
            EsiConfigService esiConfigService)
    {
        return new EsiOsgiActorSystemFactory( context, esiConfigService.getConfig() );
    }
}
