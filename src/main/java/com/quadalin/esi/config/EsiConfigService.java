package com.quadalin.esi.config;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

/**
 * The server's settings: the ones shipped in this bundle, replaced by a user's -Dconfig.file and
 * overridden by -Dkey=value.
 */
public class EsiConfigService
{
    public Config getConfig()
    {
        return ConfigFactory.load(EsiConfigService.class.getClassLoader());
    }
}
