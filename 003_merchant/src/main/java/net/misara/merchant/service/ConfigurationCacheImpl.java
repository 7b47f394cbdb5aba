/*
 * Answers configuration lookups by key by passing each one to ConfigurationMapper; it is
 * registered under the bean name configurationCache.
 */
package net.misara.merchant.service;

import net.misara.common.repository.Configuration;
import net.misara.common.repository.ConfigurationMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Merchant configuration cache implementation.
 */
@Service("configurationCache")
public class ConfigurationCacheImpl implements ConfigurationCache {
    private static final Logger logger =
            LoggerFactory.getLogger(ConfigurationCacheImpl.class);

    @Autowired
    private INoSqlServiceModule noSqlServiceModule;
    @Autowired
    private ConfigurationMapper configurationMapper;

    @Override
    public Configuration getConfigByKey(String key) {
        // The mapper's result for the key is returned as is, with no copy or check in this class.
        return configurationMapper.getConfigByKey(key);
    }


}
