/*
 * Returns the Configuration entry stored under the given string key.
 */
package net.misara.merchant.service;

import net.misara.common.repository.Configuration;

public interface ConfigurationCache {

	Configuration getConfigByKey(String key);

}
