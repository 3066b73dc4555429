package com.quadalin.esi.service.actorsystem.internal;

/**
 * ActorSystemConstants should contain all constants used for configuration and other classes
 * can get the constants by importing the ActorSystemConstants.
 */
public interface ActorSystemConstants
{
    /**
     * Config path read with getList, so it must hold a list.
     */
    public static final String PROPERTY_TWC_CLUSTER_SEED_NODES = "akka.cluster.seed-nodes";
}
