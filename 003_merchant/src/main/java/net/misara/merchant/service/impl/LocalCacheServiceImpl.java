/*
 * Keeps in-memory copies of values that are read often. These are account names by account code,
 * user names by user ID, and app version data (version, description, download address) for six
 * client variants. The name lookups are read-through caches over the organisation module and are
 * emptied every 30 minutes by swapping in new maps. The version fields start with built-in
 * defaults, are loaded from the version mapper at startup and are reloaded every minute. One
 * scheduler thread runs both periodic tasks. The version getters only read volatile fields and
 * never touch the database.
 */
package net.misara.merchant.service.impl;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import net.misara.common.model.OrgWallet;
import net.misara.merchant.model.OrgUser;
import net.misara.merchant.repository.VersionMapper;
import net.misara.merchant.service.IOrganisationModule;
import net.misara.merchant.service.LocalCacheService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("localCacheService")
public class LocalCacheServiceImpl implements LocalCacheService {

    @Autowired
    private IOrganisationModule organisationModule;

    @Autowired
    private VersionMapper versionMapper;

    /**
     * The map is volatile because the reset task replaces the whole map instead of clearing it;
     * readers pick up the new reference on their next access.
     */
    private volatile ConcurrentHashMap<String, String> accountCode2Name = new ConcurrentHashMap<String, String>();

    private volatile ConcurrentHashMap<String, String> userId2Name = new ConcurrentHashMap<String, String>();

    /**
     * Both periodic tasks share this single thread, so a slow version reload delays the cache
     * reset, and the reverse.
     */
    private ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(1);

    /**
     * These defaults are served only until LoadVersionData first assigns the fields.
     */
    private volatile String mstrDesc= "New version!";
    private volatile String mstrVersion = "1.0.0";
    private volatile String mstrAddress = "http://www.qq.com";

    private volatile String mstrIOSDesc= "New version!";
    private volatile String mstrIOSVersion = "1.0.0";
    private volatile String mstrIOSAddress = "http://www.qq.com";

    private volatile String mstrGoogleDesc= "New version!";
    private volatile String mstrGoogleVersion = "1.0.0";
    private volatile String mstrGoogleAddress = "http://www.qq.com";

    private volatile String mstrDaigouDesc= "New version!";
    private volatile String mstrDaigouVersion = "1.0.0";
    private volatile String mstrDaigouAddress = "http://www.qq.com";

    private volatile String mstrDaigouIOSDesc= "New version!";
    private volatile String mstrDaigouIOSVersion = "1.0.0";
    private volatile String mstrDaigouIOSAddress = "http://www.qq.com";

    private volatile String mstrDaigouGoogleDesc= "New version!";
    private volatile String mstrDaigouGoogleVersion = "1.0.0";
    private volatile String mstrDaigouGoogleAddress = "http://www.qq.com";
    
    /**
     * Read-through lookup. A miss goes to the wallet record and caches its name. An unknown code
     * returns null and is not cached, so every call for it queries again. ConcurrentHashMap
     * rejects null values, so a null account name is returned but not cached.
     */
    public String getAccountNameByCode(String accountCode) {
        String accountName = accountCode2Name.get(accountCode);
        if (accountName == null) {
            OrgWallet wallet = organisationModule.getWalletByCode(accountCode);
            if (wallet != null) {
                accountName = wallet.getAccountName();
                if (accountName != null) accountCode2Name.put(accountCode, accountName);
            }
        }
        return accountName;
    }

    /**
     * Follows the same read-through rule as getAccountNameByCode, looked up through
     * getOrgUserByCode. A missing user or a null name is returned without being cached, so the
     * next call queries again.
     */
    public String getUserNameById(String userId) {
        String userName = userId2Name.get(userId);
        if (userName == null) {
            OrgUser user = organisationModule.getOrgUserByCode(userId);
            if (user != null) {
                userName = user.getName();
                if (userName != null) userId2Name.put(userId, userName);
            }
        }
        return userName;
    }

    /**
     * This getter and the others below return the last loaded value with no database access.
     */
    public String getVersion() { return mstrVersion;}
    
    public String getVersionDesc() { return mstrDesc;}

    public String getAddress() { return mstrAddress;}
    
    // getIOSVersion

    public String getIOSVersion() { return mstrIOSVersion;}

    public String getIOSVersionDesc() { return mstrIOSDesc;}

    public String getIOSAddress() { return mstrIOSAddress;}

    // getGoogleVersion

    public String getGoogleVersion() { return mstrGoogleVersion;}

    public String getGoogleAddress() { return mstrGoogleAddress;}

    public String getGoogleVersionDesc() { return mstrGoogleDesc;}
    
    // getDaigouVersion
    
    public String getDaigouVersion() { return mstrDaigouVersion;}
    
    public String getDaigouVersionDesc() { return mstrDaigouDesc;}

    public String getDaigouAddress() { return mstrDaigouAddress;}
    
    // getDaigouIOSVersion

    public String getDaigouIOSVersion() { return mstrDaigouIOSVersion;}

    public String getDaigouIOSVersionDesc() { return mstrDaigouIOSDesc;}

    public String getDaigouIOSAddress() { return mstrDaigouIOSAddress;}
    
    // getDaigouGoogleVersion

    public String getDaigouGoogleVersion() { return mstrDaigouGoogleVersion;}

    public String getDaigouGoogleAddress() { return mstrDaigouGoogleAddress;}

    public String getDaigouGoogleVersionDesc() { return mstrDaigouGoogleDesc;}
    // database access
    
    private void LoadVersionData() {

    		mstrVersion =  versionMapper.getVersion();
    		mstrAddress = versionMapper.getAddress();
    		mstrDesc = versionMapper.getDesc();
    		mstrIOSVersion = versionMapper.getIOSVersion();
    		mstrIOSAddress = versionMapper.getIOSAddress();
    		mstrIOSDesc = versionMapper.getIOSDesc();
    		mstrGoogleVersion = versionMapper.getGoogleVersion();
    		mstrGoogleAddress = versionMapper.getGoogleAddress();
    		mstrGoogleDesc = versionMapper.getGoogleDesc();
    		
    		mstrDaigouVersion = versionMapper.getDaigouVersion();
    		mstrDaigouAddress = versionMapper.getDaigouAddress();
    		mstrDaigouDesc = versionMapper.getDaigouDesc();
    		mstrDaigouIOSVersion = versionMapper.getDaigouIOSVersion();
    		mstrDaigouIOSAddress = versionMapper.getDaigouIOSAddress();
    		mstrDaigouIOSDesc = versionMapper.getDaigouIOSDesc();
    		mstrDaigouGoogleVersion = versionMapper.getDaigouGoogleVersion();
    		mstrDaigouGoogleAddress = versionMapper.getDaigouGoogleAddress();
    		mstrDaigouGoogleDesc = versionMapper.getDaigouGoogleDesc();
    		
    }

    @PostConstruct
    void init() {

    		// The first load runs synchronously before scheduling, so the getters serve database
    		// values as soon as the bean is ready. An exception here propagates out of the
    		// post-construct callback.
    		LoadVersionData();
    		
        // Reloads every minute after a one-minute delay. A run that throws is skipped so later
        // runs of this task still happen.
        scheduledExecutorService.scheduleAtFixedRate(new Runnable() {
            public void run() {
                try {
                    LoadVersionData();
                } catch (RuntimeException e) {
                    // keep the previous values until the next run
                }
            }
        }, 1, 1, TimeUnit.MINUTES);

        // Clears both name caches every 30 minutes, the first time 30 minutes after startup.
        // Dropped entries are fetched again on their next lookup.
        scheduledExecutorService.scheduleAtFixedRate(new Runnable() {
            public void run() {
                accountCode2Name = new ConcurrentHashMap<String, String>();
                userId2Name = new ConcurrentHashMap<String, String>();
            }
        }, 30, 30, TimeUnit.MINUTES);
    }

    @PreDestroy
    void destroy() {
        // shutdownNow interrupts the scheduler thread and drops pending runs, so neither task
        // fires after the bean is destroyed.
        scheduledExecutorService.shutdownNow();
    }

}
