/*
 * Runs once after the Spring context starts and fills the shared static Cache from the database
 * and configuration, so that later lookups can read it. It first sets the environment type. It
 * then loads pay company gateways and permission lists, the online bank list, and the names from
 * the comma-separated not.check.sign.txn property. When a Jedis connection is configured, it also
 * seeds the NoSQL id counters.
 */
package net.misara.merchant.init;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.misara.common.domain.EnvType;
import net.misara.common.domain.PermissionInfo;
import net.misara.common.domain.PermissionType;
import net.misara.common.init.AppConfig;
import net.misara.common.util.AppEnv;
import net.misara.common.util.JsonUtil;
import net.misara.merchant.model.PayCompanyInfo;
import net.misara.merchant.repository.OrgUserMapper;
import net.misara.merchant.repository.OrgWalletMapper;
import net.misara.merchant.repository.PayCompanyInfoMapper;
import net.misara.merchant.repository.PayeaseBanksMapper;
import net.misara.merchant.repository.PermissionInfoMapper;
import net.misara.merchant.service.INoSqlKeyModule;
import net.misara.merchant.service.INoSqlModule;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.CommandLineRunner;
import org.springframework.stereotype.Component;

@Component
public class StartupRunner implements CommandLineRunner {

    private static final Logger logger = LoggerFactory.getLogger(StartupRunner.class);

    @Autowired
    private PayCompanyInfoMapper infoMapper;

    @Autowired
    private PermissionInfoMapper permissionInfoMapper;

    @Autowired
    private INoSqlModule noSqlModule;

    @Autowired
    private INoSqlKeyModule noSqlKeyModule;

    @Autowired
    private OrgUserMapper orgUserMapper;

    @Autowired
    private OrgWalletMapper orgWalletMapper;

    @Autowired
    private ObjectMapper objectMapper;

    @Autowired
    private PayeaseBanksMapper payeaseBanksMapper;

    @Value("${not.check.sign.txn}")
    private String notCheckSignTxn;

    /**
     * The user and wallet id counters live in the NoSQL store. Where it has lost them, they go on
     * from the highest id in the database, so that no new id repeats a stored one.
     */
    private void initNoSqlModule() {
        noSqlModule.setNX(noSqlKeyModule.getUserIDKey(), String.valueOf(orgUserMapper.getMaxUserNumber()));
        noSqlModule.setNX(noSqlKeyModule.getWalletIDKey(), String.valueOf(orgWalletMapper.getMaxWalletNumber()));
    }

    /**
     * Builds two maps from the pay company rows: Cache.gateWays, from id to entry, and
     * Cache.gateWayId, from a lookup key to id. It then reloads the permission lists. Rows that
     * produce the same key overwrite earlier ones in either map.
     */
    private void initGateway() {
        if (infoMapper != null) {
            List<PayCompanyInfo> paycompanyInfos = infoMapper.getAllPayCompanyInfo();

            for (PayCompanyInfo info : paycompanyInfos) {
                PaymentCompanyInfo companyInfo = new PaymentCompanyInfo();
                try {
                    // If this copy throws, the exception is dropped and the entry goes on with
                    // whatever fields were already set.
                    BeanUtils.copyProperties(info, companyInfo);
                } catch (Exception e){

                }

                companyInfo.setAttributeMap(JsonUtil.toMap(companyInfo.getAttribute()));
                // For example, "AUD,NZD" becomes the list AUD, NZD, and a null currency gives an
                // empty list. Arrays.asList returns a fixed-size list, so code reading the cache
                // cannot add to it.
                companyInfo.setCurrencies(
                        companyInfo.getCurrency() == null ? new ArrayList<String>() : Arrays.asList(info.getCurrency().split(",")));

                Cache.gateWays.put(companyInfo.getId(), companyInfo);

                // Code 0 is keyed by account number. Any other code is keyed by code + currency +
                // additional currency + subType, where an additional currency of "0" adds nothing.
                // For example 5, "NZD", "0", "A" gives "5NZDA". A null additional currency adds
                // nothing either, as Cache.getCompanyInfo reads a blank one as "0".
                if(0 == companyInfo.getCode()){
                    Cache.gateWayId.put(companyInfo.getAccountNo(),companyInfo.getId());
                }else{
                    // The key's currency parts come from two separate mapper queries by id, not
                    // from the copied row's currency field.
                    String currency = infoMapper.getCurrencyByPaycompanyId(companyInfo.getId());
                    String currencyAdditional = infoMapper.getCurrencyAdditionalByPaycompanyId(companyInfo.getId());
                    Cache.gateWayId.put(companyInfo.getCode()+
                            currency+(currencyAdditional == null || currencyAdditional.equals("0")?"":currencyAdditional)+
                            companyInfo.getSubType(),companyInfo.getId());
                }
            }
        }
        try {
            // This block runs once and clears and reloads the whole permission cache. An
            // exception part-way leaves the types loaded so far.
            Cache.permissionList.clear();
            // Each permission type's list is stored as a JSON array string and parsed with Gson. A
            // null string makes Gson return null, and that null is what gets cached for the type.
            List<PermissionType> permissionTypeList = PermissionType.getEnumList();
            for (PermissionType permissionType : permissionTypeList){
                String permissionInfo = permissionInfoMapper.getPermissionInfo(permissionType.getCode());
                Gson gson = new Gson();
                List<PermissionInfo> permissionInfoList = gson.fromJson(permissionInfo, new TypeToken<List<PermissionInfo>>() {}.getType());
                Cache.permissionList.put(permissionType, permissionInfoList);
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    private void initOnlineBankList() {
        // Replaces the cached reference with the mapper's list rather than adding to the old one.
        Cache.onlineBankList = payeaseBanksMapper.getPayeaseBanks();
    }

    private void initNotCheckSignTxnSet(){
        try{
            // For example, "A,B" adds A and B, and a blank property leaves the set as it was.
            // Parts are not trimmed, so "A, B" adds " B" with its leading space.
            if(StringUtils.isNotBlank(notCheckSignTxn)){
                String[] txns = notCheckSignTxn.split(",");
                if(txns.length > 0){
                    for(String txn : txns){
                        Cache.notCheckSignTxnSet.add(txn);
                    }
                }
            }
            logger.info("notCheckSignTxnSet: " + Cache.notCheckSignTxnSet);
        }catch (Exception ex){
            logger.error(ex.getMessage(), ex);
        }
    }


    /**
     * Spring Boot calls this once, after the context is ready. The environment type is set to
     * LOCAL before any cache is filled.
     */
    public void run(String... args) throws Exception {

        // set env type when app startup
        AppEnv.setEnvType(EnvType.LOCAL);

        this.initGateway();

        this.initOnlineBankList();
        this.initNotCheckSignTxnSet();

        // The counters are seeded last, and only when AppConfig reports a Jedis connection.
        // Without one, this runner does not touch the NoSQL module.
        if (AppConfig.getIsConnectJedis()) {
            this.initNoSqlModule();
        }

        logger.info(">>>>>>>>>>>>>>>start init job<<<<<<<<<<<<<");
    }
}
