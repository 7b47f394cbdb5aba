/*
 * Keeps per-user notification messages in Redis through Redisson. A send stores the JSON body in a
 * shared map keyed by message id, appends the id to that user's queue (user id plus ":UserQueue"),
 * and appends the user id to a shared queue of users with pending messages. A receive polls one
 * user id from the shared queue, takes the next message id from that user's queue and removes the
 * body from the map, so each send can be received at most once. Sends and receives for one user
 * are serialized by a per-user ReentrantLock held in this JVM. initialize, run by Spring after
 * property injection, must finish before either public method is called.
 */
package net.misara.common.util;

import com.google.gson.Gson;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.annotation.PostConstruct;

import net.misara.common.model.AppNotify;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.redisson.Redisson;
import org.redisson.api.RMap;
import org.redisson.api.RQueue;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class AppNotifyQueue {

    private Logger logger = org.apache.log4j.Logger.getLogger(getClass().getName());

    private static final Gson gson = new Gson();

    /**
     * Appended to a user id to name that user's Redis queue; initialReentrantLock also finds
     * existing queues by this suffix.
     */
    private static final String userQueueSurfix = ":UserQueue";
    private static final String msgMapName = "AppNotify:MsgMap";
    private static final String userIdsQueueName = "AppNotifyUsers:UserIdQueue";
    /**
     * Per-user lock registry used around every send and receive; initialReentrantLock may replace
     * it with one pre-filled from existing queue keys.
     */
    private ReentrantLockByName reentrantLockByName = new ReentrantLockByName();

    private RedissonClient redisson;

    private RMap<String,String> msgMap;
    private RQueue<String> userIdsQueue;

    @Value("${redis.server}")
    private String redisServer;

    @Value("${redis.auth}")
    private String auth;

    @PostConstruct
    void initialize() {
        // The client must exist first, because the key scan and the queue and map handles below
        // are all obtained from it.
        createRedissonClient();
        initialReentrantLock();
        userIdsQueue = redisson.getQueue(userIdsQueueName);
        msgMap = redisson.getMap(msgMapName);
    }

    private void createRedissonClient(){
        Config config = new Config();
        // The redis.server property supplies the address without a scheme, which is prefixed here.
        config.useSingleServer().setAddress("redis://" + redisServer);
        if(StringUtils.isNotBlank(auth)) {
            config.useSingleServer().setPassword(auth);
        }
        redisson = Redisson.create(config);
    }

    private void initialReentrantLock(){

        Map<String, ReentrantLock> userQueueMap = new ConcurrentHashMap<>();
        // Matches every Redis key ending in ":UserQueue", so queues left from an earlier run get
        // locks at startup.
        Iterable<String> foundedKeys = redisson.getKeys().getKeysByPattern("*" + userQueueSurfix);

        List<String> keys = StreamSupport.stream(foundedKeys.spliterator(), false)
                .collect(Collectors.toList());
        if(keys.size() > 0){
            logger.info("Redis user queue number=" + keys.size());
            // The lock name is the text before the first colon, so "42:UserQueue" gives "42";
            // Collectors.toMap throws IllegalStateException if two keys share that first segment.
            userQueueMap = keys.stream().collect(
                    Collectors.toMap(x -> x.split(":")[0], x-> new ReentrantLock()));

            reentrantLockByName = new ReentrantLockByName(userQueueMap);
        }

    }

    public String receiveMsgFromAppNotifyQueue() {

        // poll returns null when no user is waiting, and the method then returns null without
        // taking any lock.
        Optional<String> userIdOption = Optional.ofNullable(userIdsQueue.poll());

        if(userIdOption.isPresent()){
            String userId = userIdOption.get();
            ReentrantLock reentrantLock = reentrantLockByName.getLock(userId);
            try {
                reentrantLock.lock();
                String userQueueName = userId + userQueueSurfix;
                RQueue<String> queue = redisson.getQueue(userQueueName);
                // Only one message is taken per call, matching the single user-id entry that each
                // send pushes.
                return getMsg(userId,queue);
            } catch (Exception e) {
                // On failure the user id already polled is not put back on the shared queue, and
                // the method returns null.
                logger.error("Problem listing job list", e);
            }finally {
                reentrantLock.unlock();
            }
        }
        return null;

    }

    private String getMsg(String userId, RQueue<String> queue){
        Optional<String> msgIdOption = Optional.ofNullable(queue.poll());
        if(msgIdOption.isPresent()){
            String msgId = msgIdOption.get();
            logger.info("receive msg from " + userId + userQueueSurfix + "=" + msgId);
            // Removing the body deletes it from Redis as it is read; a message id without a body
            // is still consumed from the queue and yields null.
            Optional<String> msgOption = Optional.ofNullable(msgMap.remove(msgId));
            if(msgOption.isPresent()){
                String msg = msgOption.get();
                logger.info("receive msg from " + msgMapName + "=" + msg);
                return msg;
            } else {
                logger.info("nothing received for msgId from map=" + msgId);
            }
        }else{
            logger.info("nothing on the queue to consume=" + queue.getName());
        }
        return null;
    }

    public boolean sendMsgToAppNotifyQueue(AppNotify notify) {

        String userQueueName = notify.getUserId() + userQueueSurfix;
        RQueue<String> queue = redisson.getQueue(userQueueName);
        String msg = gson.toJson(notify);

        logger.info("Trying to push msg to app notify queue=" + msg);
        ReentrantLock reentrantLock = reentrantLockByName.getLock(notify.getUserId());
        try{
            reentrantLock.lock();
            // True only when all three Redis writes in sendMsg succeed; any exception is logged
            // and gives false, and writes already made stay in place.
            sendMsg(notify, userQueueName, queue, msg);
            return true;
        }catch (Exception e){
            logger.error("Problem while publishing message to a channel, msg=" + msg, e);
            return false;
        }finally {
            reentrantLock.unlock();
        }

    }

    private void sendMsg(AppNotify notify, String userQueueName, RQueue<String> queue, String msg) throws Exception{
        // The body goes in first, then the id, then the user id, so a receiver that polls the user
        // id finds both. fastPut returns false when the key already existed, so a repeated message
        // id overwrites the stored body and then throws before anything is queued.
        if(!msgMap.fastPut(notify.getMessageId(), msg)){
            throw new Exception("Problem while publishing message to msgMap, msg=" + msg);
        }
        if(!queue.add(notify.getMessageId())){
            throw new Exception("send app notify msg verify individual queue failed.");
        }
        if(!userIdsQueue.add(notify.getUserId())){
            throw new Exception("send app notify msg verify userIdsQueue failed.");
        }

        logger.info("Job successfully published to channel " + userQueueName + " " + notify.getMessageId());
    }

}
