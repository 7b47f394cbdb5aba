/*
 * Answers permission questions for merchant users and organisations in two ways. Role checks use a
 * JSON config read from the classpath once at startup into permissionConfig. A user's role id is
 * mapped to a PermissionLevel, and that level's map from codes to flags gives the answer; string
 * user ids are first resolved to an OrgUser through the mapper. Tier checks pick a permission list
 * from an organisation's bind-card and real-name status, filling the shared Cache.permissionList
 * from the database on a miss. Some permissions also compare daily and total amounts from the
 * NoSQL module against that tier's limits. Wallet checks combine a role check with a lookup of the
 * user's assignment to the account.
 */
package net.misara.merchant.service.impl;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import net.misara.common.config.PermissionConfig;
import net.misara.common.domain.MerchantType;
import net.misara.common.domain.PermissionCode;
import net.misara.common.domain.PermissionEnum;
import net.misara.common.domain.PermissionInfo;
import net.misara.common.domain.PermissionLevel;
import net.misara.common.domain.PermissionType;
import net.misara.common.domain.RealNameType;
import net.misara.merchant.init.Cache;
import net.misara.merchant.model.OrgUser;
import net.misara.merchant.model.Organisation;
import net.misara.merchant.repository.AccountOrganisationUserMapper;
import net.misara.merchant.repository.OrgUserMapper;
import net.misara.merchant.repository.PermissionInfoMapper;
import net.misara.merchant.service.INoSqlServiceModule;
import net.misara.merchant.service.IOrganisationModule;
import net.misara.merchant.service.IPermissionModule;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CPermissionModule implements IPermissionModule {
	
    private static final Logger logger = LoggerFactory.getLogger(CPermissionModule.class);
    /**
     * Stays null until Init runs, and every level-based check returns false while it is null.
     */
    PermissionConfig permissionConfig;

    @Autowired
    OrgUserMapper orgUserMapper;
    
    @Autowired
    AccountOrganisationUserMapper accountOrganisationUserMapper;
    
    @Autowired
	IOrganisationModule organisationModule;
    
    @Autowired
    INoSqlServiceModule noSqlServiceModule;
    
    @Autowired
    PermissionInfoMapper permissionInfoMapper;   
    
    /**
     * 通过路径打开文件
     * @param filePath
     * @return
     * @throws IOException
     *
     */
    String readTxt(String filePath) throws IOException {
		  // Each line is followed by a newline, so text read from a non-empty file always ends
		  // with "\n"; the finally block closes the reader even when reading throws.
		  BufferedReader brd = new BufferedReader(new FileReader(filePath));
		  try {
		   StringBuilder sb = new StringBuilder();
		   String line = null;
		   while ((line = brd.readLine()) != null) {
		    sb.append(line);
		    sb.append("\n");
		   }
		   return sb.toString();
		  } finally {
		   brd.close();
		  }
	 }
    /**
     * 通过classpath 下面的文件来初始化
     * @throws IOException 
     */
    @PostConstruct
    void Init() throws IOException {
        // Runs once after dependency injection. Read errors are printed and swallowed, so Gson
        // still parses whatever text was gathered before the failure.
        InputStream input = getClass().getResourceAsStream("/permission.json");
        BufferedReader in = null;
        StringBuilder sb = new StringBuilder();
		try {
 			in = new BufferedReader(new InputStreamReader(input));
 			String line = null;
 			
			while((line = in.readLine()) != null){
				sb.append(line);
				sb.append("\n");
			}
		} catch (IOException e) {
 			e.printStackTrace();
		}finally{
			try {
				// Closing the underlying stream in the finally block frees the classpath resource
				// whether or not reading succeeded.
				input.close();
			} catch (IOException e) {
 				e.printStackTrace();
			}
		}
        String data = sb.toString();

        Gson gson = new Gson();
        // The whole config is replaced in one assignment, so level checks see either no config or
        // the complete parsed one.
        permissionConfig = gson.fromJson(data, PermissionConfig.class);
    }

    @Override
    public boolean hasPermission(OrgUser user, PermissionCode code) {
        if(user == null || code == null)
            return false;

        // The role id doubles as the level key; an id with no matching PermissionLevel yields
        // null, and the check denies.
        int perLevel = user.getRoleId();
        PermissionLevel level = PermissionLevel.getEnum(perLevel);
        if (level == null) {
            return false;
        }
        return this.hasPermission(level, code);
    }

    @Override
    public boolean hasPermission(PermissionLevel level, PermissionCode code) {
        if(level == null || code == null || permissionConfig == null)
            return false;
        Map<PermissionCode, Boolean> permap = permissionConfig.getCnf(level);

        if (permap == null)
            return false;

        // A code missing from the level's map counts as denied, not granted.
        if (!permap.containsKey(code))
            return false;

        Boolean b = permap.get(code);

        return b;
    }

    @Override
    public boolean hasPermission(String userID, PermissionCode code) {
        if(userID == null || code == null)
            return false;

        // The id is looked up as a merchant user code; an unknown code denies.
        OrgUser orgUser = orgUserMapper.getMerchantUserByCode(userID);

        if (orgUser == null)
            return false;

        return this.hasPermission(orgUser, code);
    }

    @Override
    public PermissionConfig getPermissionCnf() {
        return this.permissionConfig;
    }

    @Override
    public boolean hasWalletPermission(String user, String wallet, PermissionCode code) {
        try {
            // Both conditions must hold: the user's level allows the code, and the wallet is
            // assigned to the user. Any exception is logged and the result is false.
            if (!this.hasPermission(user, code)) return false;
            return this.hasWalletAssign2User(user, wallet);
        } catch (Exception ex) {
            logger.error(ex.getMessage());
        }
        return false;
    }

    @Override
    public boolean hasWalletAssign2User(String user, String wallet) {
        try {
            // The existence of an account-organisation-user record for the pair is what counts as
            // an assignment.
            if (accountOrganisationUserMapper.getAccountOrganisationUser(user, wallet) == null)
                return false;
            return true;
        } catch (Exception ex) {
            logger.error(ex.getMessage());
        }
        return false;
    }

	@Override
	public PermissionInfo getPermissionInfo(PermissionType permissionType,PermissionEnum permissionEnum) {
		// A null or empty entry triggers a reload of every PermissionType, not just the requested
		// one, overwriting each cache entry with the list parsed from its stored JSON.
		List<PermissionInfo> permissionInfoList = Cache.permissionList.get(permissionType);
		if(permissionInfoList == null || permissionInfoList.size()<=0){
			try {
				List<PermissionType> permissionTypeList =PermissionType.getEnumList();
				for(int i = 0; i < permissionTypeList.size(); i++){
					String permissionInfo = permissionInfoMapper.getPermissionInfo(permissionTypeList.get(i).getCode());
					logger.info(permissionInfo);
				    Gson gson = new Gson();
		        	List<PermissionInfo> permissionInfoListTemp = gson.fromJson(permissionInfo,new TypeToken<List<PermissionInfo>>(){}.getType());
		        	Cache.permissionList.put(permissionTypeList.get(i), permissionInfoListTemp);
	        	}
				// use the freshly loaded cache entry
				permissionInfoList = Cache.permissionList.get(permissionType);
	    	} catch (Exception e) {
	    		// An exception stops the loop, so types loaded before it stay cached and later
	    		// ones do not.
	    		logger.error("get permission info error. Exception : ", e);
			}
		}
		if(permissionInfoList != null && permissionInfoList.size()>0){
			for(int i = 0; i < permissionInfoList.size(); i++){
        		// The first entry whose permission code equals the enum's code is returned.
        		if(permissionInfoList.get(i).getPermission().getCode() == permissionEnum.getCode()){
        			return permissionInfoList.get(i);
        		}
        	}
		}
		// Reached only when no entry matched, so the whole cache is logged to show what was
		// available.
		logger.info(Cache.permissionList.toString());
		return null;
	}

	@Override
	public PermissionInfo getPermissionInfo(OrgUser user, PermissionEnum permissionEnum) {
		// Delegates through the organisation id, so the user must be non-null.
		return getPermissionInfo(user.getOrganisationId(),permissionEnum);
	}

	@Override
	public PermissionInfo getPermissionInfo(int orgID, PermissionEnum permissionEnum) {
		// An organisation that cannot be found gives null instead of a default tier.
		Organisation org = organisationModule.getOrg(orgID);
		if(org != null){
			return getPermissionInfo(org,permissionEnum);
		}
		return null;
	}

	@Override
	public PermissionInfo getPermissionInfo(Organisation org, PermissionEnum permissionEnum) {
		// Tiers are tried in priority order: a passed bind-card check wins over a passed real-name
		// check, and any other state falls to SIGN_UP. For example, an organisation whose real
		// name passed but whose card did not gets the REAL_NAME list.
		if(org.getIsBindCard() == RealNameType.PASSED.getId()){ // bind card
			return getPermissionInfo(PermissionType.BIND_CARD,permissionEnum);
		}else if(org.getIsRealName() == RealNameType.PASSED.getId()){// real name
			return getPermissionInfo(PermissionType.REAL_NAME,permissionEnum);
		}else{// sign up
			return getPermissionInfo(PermissionType.SIGN_UP,permissionEnum);
		}
	}

	@Override
	public boolean hasPermissionEx(OrgUser user, PermissionEnum permissionEnum) {
		return hasPermissionEx(user.getOrganisationId(),permissionEnum);
	}

	@Override
	public boolean hasPermissionEx(int orgID, PermissionEnum permissionEnum) {
		Organisation org = organisationModule.getOrg(orgID);
		if(org != null){
			return hasPermissionEx(org,permissionEnum);
		}
		return false;
	}

	@Override
	public boolean hasPermissionEx(Organisation org1, PermissionEnum permissionEnum) {
		// COMPANY merchants skip the tier lookup and the limit checks entirely.
		if (org1.getMerchantType() == MerchantType.COMPANY){
			// always has permission
			return true;
		}
		boolean ret = false;
		PermissionInfo permissionInfo = getPermissionInfo(org1,permissionEnum);
		if(permissionInfo == null)
		{
			logger.info("permissionInfo == null " + org1.getId() + " " + permissionEnum.getFlag());
			return false;
		}
		else
		{
			logger.info("permissionInfo " + org1.getId() + " " + permissionEnum.getFlag() +  " " + permissionInfo.toString());
		}
		// ret starts false, so a disabled permission, or an enum value with no case here, stays
		// denied.
		switch(permissionEnum){
			case Transfer:
				if(permissionInfo.isEnable())
					ret = true;
				break;
			case WithDraw:
				if(permissionInfo.isEnable())
					ret = true;
				break;
			case Event1:
				if(permissionInfo.isEnable())
					ret = true;
				break;
			case CreateInvoice:
				if(permissionInfo.isEnable()){
					Long dailyMoney = permissionInfo.getLimitDailyMoney();
					Long totalMoney = permissionInfo.getLimitTotalMoney();
					// A limit of zero or less means no limit for that window. For example, with a
					// daily limit of 1000, a day's amount of 1000 is denied because the test is
					// >=, while 999 goes on to the total check.
					if(dailyMoney > 0){
						Long userDailyMoney = noSqlServiceModule.getDailySendMoney(org1.getId());
						logger.info(org1.getId() + " getDailySendMoney " + userDailyMoney.toString());
						if(userDailyMoney >= dailyMoney){
							ret = false; 
							break;
						}
					}

					// The total check runs only when the daily check did not already break out
					// with a denial.
					if(totalMoney > 0){
						Long userTotalMoney = noSqlServiceModule.getTotalSendMoney(org1.getId());
						logger.info(org1.getId() + " getTotalSendMoney " + userTotalMoney.toString());
						if(userTotalMoney >= totalMoney){
							ret = false;
							break;
						}
					}
					ret = true;
				}
				break;
			case StaticQRCODE:
				if(permissionInfo.isEnable()){
					Long dailyMoney = permissionInfo.getLimitDailyMoney();
					Long totalMoney = permissionInfo.getLimitTotalMoney();
					// Applies the same limit rules, and reads the same NoSQL counters, as the
					// CreateInvoice case.
					if(dailyMoney > 0){
						Long userDailyMoney = noSqlServiceModule.getDailySendMoney(org1.getId());
						logger.info(org1.getId() + " getDailyPaidMoney " + userDailyMoney.toString());
						if(userDailyMoney >= dailyMoney){
							ret = false; 
							break;
						}
					}
					if(totalMoney > 0){
						Long userTotalMoney = noSqlServiceModule.getTotalSendMoney(org1.getId()); 
						logger.info(org1.getId() + " getTotalPaidMoney " + userTotalMoney.toString());
						if(userTotalMoney >= totalMoney){
							ret = false;
							break;
						}
					}
					ret = true;
				}
				break; 
			case ScanPay:
				if(permissionInfo.isEnable())
					ret = true;
				break;
			case TopUp:
			// TopUp falls through to Online, so both need only the enabled flag.
			case Online:
				if(permissionInfo.isEnable())
					ret = true;
				break;
		}
		return ret;
	}
	
}
