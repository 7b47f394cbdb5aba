package net.misara.common.util;

/**
 * Placeholder for a redis based distributed lock; the methods are not implemented.
 */
public class RedisLockUtil {

    static class RedisLock{

    }

    static RedisLock createLock(){
        return new RedisLock();
    }

    static Boolean releaseLock(){
        return false;
    }

    static Boolean checkLock(){
        return false;
    }
}
