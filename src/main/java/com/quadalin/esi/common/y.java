package com.quadalin.esi.common;

import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.FrameworkUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stops the server when it cannot run.
 */
public final class y
{
    private static final Logger LOG = LoggerFactory.getLogger( y.class );

    /**
     * Asks the OSGi framework to stop; returns at once while the framework stops.
     */
    public static void a()
    {
        try
        {
            FrameworkUtil.getBundle( y.class ).getBundleContext().getBundle( Constants.SYSTEM_BUNDLE_ID ).stop();
        }
        catch( BundleException e )
        {
            LOG.error( "Unable to stop the server.", e );
        }
    }
}
