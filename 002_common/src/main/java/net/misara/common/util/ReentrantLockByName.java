/*
 * Hands out one ReentrantLock per string key, so callers can lock by name.
 */
package net.misara.common.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public class ReentrantLockByName {
    ConcurrentHashMap<String, ReentrantLock>
            mapStringLock;

    public ReentrantLockByName() {
        mapStringLock = new ConcurrentHashMap<String, ReentrantLock>();
    }

    public ReentrantLockByName(
            Map<String, ReentrantLock>
                    mapStringLock
    ) {
        // Copies the given entries into a new concurrent map, and the lock instances are shared
        // with the source map.
        this.mapStringLock = new ConcurrentHashMap<String, ReentrantLock>(mapStringLock);
    }

    /**
     * putIfAbsent is atomic, so concurrent callers with the same key all get the one stored lock.
     * A fresh lock is built on every call and dropped when the key already exists. Entries are
     * never removed, so the map grows with each distinct key.
     */
    public ReentrantLock getLock(String key) {
        ReentrantLock initValue = createIntanceLock
                ()    //这里创建一个实例锁，来做精细化的锁控制，如果有相同的key来访问getLock()，一定还是需要拿到之前已经创建了的实例锁
        ;
        ReentrantLock lock =
                mapStringLock.putIfAbsent(key, initValue);
        if (lock == null)//说明之前没有添加过这个key
            lock = initValue;
        return lock;
    }

    private ReentrantLock createIntanceLock() {
        return new ReentrantLock();
    }
}
