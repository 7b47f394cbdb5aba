package net.misara.merchant.service;

import java.util.List;
import java.util.Map;

/**
 * Key/value store: plain string values, counters, hashes and lists. Expiries are in seconds.
 */
public interface INoSqlModule {

    String getValue(String key);

    boolean setValue(String key, String value);

    /**
     * Sets the value and returns the one it replaced, or null, in one step.
     */
    String getAndSet(String key, String value);

    /**
     * Sets the value only when the key does not exist yet: 1 when it was set, 0 otherwise.
     */
    Long setNX(String key, String value);

    long incr(String key);

    boolean expireKey(String key, int seconds);

    boolean existsKey(String key);

    boolean delKey(String key);

    String hGet(String key, String field);

    Map<String, String> hGetAll(String key);

    boolean hSet(String key, String field, String value);

    boolean rPush(String key, String value);

    List<String> lAll(String key);

    /**
     * start and end are inclusive indexes; negative ones count from the end of the list.
     */
    List<String> lRange(String key, int start, int end);
}
