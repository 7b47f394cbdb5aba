/*
 * Maps each INoSqlModule call onto a Redisson object on a single Redis server. initialize builds
 * the one client from redis.server and the optional redis.auth, and every method after that goes
 * through it, so no method can work before initialize has run or after shutdown. Values, hashes
 * and lists are all opened with StringCodec, so Redis holds them as plain text rather than in a
 * Redisson encoding.
 */
package net.misara.merchant.service.impl;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import net.misara.merchant.service.INoSqlModule;

import org.apache.commons.lang3.StringUtils;
import org.redisson.Redisson;
import org.redisson.api.RBucket;
import org.redisson.api.RList;
import org.redisson.api.RMap;
import org.redisson.api.RedissonClient;
import org.redisson.client.codec.StringCodec;
import org.redisson.config.Config;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * INoSqlModule on Redis through Redisson. Keys and values are stored as plain strings.
 */
@Service
public class CNoSqlModule implements INoSqlModule {

    @Value("${redis.server}")
    private String redisServer;

    /**
     * The trailing colon gives the property a default, so redis.auth may be left out of the
     * configuration; a blank value means no password is set below.
     */
    @Value("${redis.auth:}")
    private String auth;

    /**
     * The single client that every method below shares; it is built once, in initialize, and never
     * replaced.
     */
    private RedissonClient redisson;

    @PostConstruct
    void initialize() {
        Config config = new Config();
        // plain strings in Redis; this also keeps Redisson from building its default codec
        config.setCodec(StringCodec.INSTANCE);
        // redis.server is host:port
        config.useSingleServer().setAddress("redis://" + redisServer);
        if (StringUtils.isNotBlank(auth)) {
            config.useSingleServer().setPassword(auth);
        }
        redisson = Redisson.create(config);
    }

    @PreDestroy
    void shutdown() {
        // The check is there because redisson is still null if initialize never got as far as
        // creating the client.
        if (redisson != null) {
            redisson.shutdown();
        }
    }

    private RBucket<String> bucket(String key) {
        return redisson.getBucket(key, StringCodec.INSTANCE);
    }

    private RMap<String, String> map(String key) {
        return redisson.getMap(key, StringCodec.INSTANCE);
    }

    private RList<String> list(String key) {
        return redisson.getList(key, StringCodec.INSTANCE);
    }

    @Override
    public String getValue(String key) {
        return bucket(key).get();
    }

    @Override
    public boolean setValue(String key, String value) {
        bucket(key).set(value);
        return true;
    }

    @Override
    public String getAndSet(String key, String value) {
        return bucket(key).getAndSet(value);
    }

    @Override
    public Long setNX(String key, String value) {
        // trySet writes only when the key is absent, as one atomic step, and the boolean becomes
        // the interface's 1 or 0. For example, a second setNX on the same key returns 0 and leaves
        // the first value in place.
        return bucket(key).trySet(value) ? 1L : 0L;
    }

    @Override
    public long incr(String key) {
        // Like Redis INCR, a missing key counts up from 0, so the first call returns 1.
        // CIDGenerator relies on that 1 to know when to set the counter's expiry.
        return redisson.getAtomicLong(key).incrementAndGet();
    }

    @Override
    public boolean expireKey(String key, int seconds) {
        // The expiry applies to the key whatever its type, so it also works on counters, hashes
        // and lists. It returns false when the key does not exist.
        return bucket(key).expire(seconds, TimeUnit.SECONDS);
    }

    @Override
    public boolean existsKey(String key) {
        return bucket(key).isExists();
    }

    @Override
    public boolean delKey(String key) {
        // delete returns how many keys it removed, so a missing key gives 0 and therefore false.
        return redisson.getKeys().delete(key) > 0;
    }

    @Override
    public String hGet(String key, String field) {
        return map(key).get(field);
    }

    @Override
    public Map<String, String> hGetAll(String key) {
        return map(key).readAllMap();
    }

    @Override
    public boolean hSet(String key, String field, String value) {
        // fastPut returns true only when the field is new; overwriting an existing field returns
        // false even though the new value was written.
        return map(key).fastPut(field, value);
    }

    @Override
    public boolean rPush(String key, String value) {
        // Appends at the tail, the same end that lRange index -1 reads.
        return list(key).add(value);
    }

    @Override
    public List<String> lAll(String key) {
        return list(key).readAll();
    }

    @Override
    public List<String> lRange(String key, int start, int end) {
        return list(key).range(start, end);
    }
}
