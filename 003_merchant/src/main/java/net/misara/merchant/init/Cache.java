/*
 * Holds process-wide lookup tables as public static collections that other code fills and reads:
 * payment gateways, online banks, transaction codes that skip signature checks, and permission
 * lists. Gateway lookups go in two steps: a key string maps to a gateway id through gateWayId, and
 * that id maps to a PaymentCompanyInfo through gateWays. The key is built from the payment type,
 * the currency, an optional variant character and a sub-type flag, so whatever loads gateWayId
 * must use the same layout. The main method only exercises Gson round-tripping of a permission
 * list.
 */
package net.misara.merchant.init;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.misara.common.domain.CurrencyType;
import net.misara.common.domain.GatewaySubType;
import net.misara.common.domain.PaymentType;
import net.misara.common.domain.PermissionEnum;
import net.misara.common.domain.PermissionInfo;
import net.misara.common.domain.PermissionType;
import net.misara.merchant.model.PayeaseBanks;

import org.apache.commons.lang3.StringUtils;

public class Cache {

    public static Map<Integer, PaymentCompanyInfo> gateWays = new HashMap<Integer, PaymentCompanyInfo>();

    /**
     * If a key is missing here, the lookup yields a null id, and gateWays.get(null) then returns
     * null rather than throwing, because HashMap accepts null keys.
     */
    public static Map<String, Integer> gateWayId = new HashMap<String, Integer>();

    public static List<PayeaseBanks> onlineBankList = new ArrayList<PayeaseBanks>();

    public static Set<String> notCheckSignTxnSet = new HashSet<String>();
    
    public static Map<PermissionType, List<PermissionInfo>> permissionList = new HashMap<PermissionType, List<PermissionInfo>>();

    /**
     * Uses ONLINE as the sub-type.
     */
    public static PaymentCompanyInfo getCompanyInfo(PaymentType paymentType, CurrencyType currency, String currencyAdditional) {
        return getCompanyInfo(paymentType, currency, GatewaySubType.ONLINE, currencyAdditional);
    }

    public static PaymentCompanyInfo getCompanyInfo(PaymentType paymentType, CurrencyType currency, GatewaySubType gatewaySubType,
            String currencyAdditional) {
        // Builds the key in this order: payment code, currency text, the variant character when it
        // is not "0", then the sub-type flag. For example, with payment code 2 and
        // currencyAdditional "0310", substring(1, 2) gives "3", which goes in just before the
        // flag.
        StringBuilder sb = new StringBuilder();
        sb.append(paymentType.getCode());
        sb.append(currency.toString());

        // the character at position (code - 1) of currencyAdditional selects the gateway variant
        String paymentNo = StringUtils.isNotBlank(currencyAdditional) && currencyAdditional.length() >= paymentType.getCode() ? currencyAdditional
                .substring(paymentType.getCode() - 1, paymentType.getCode()) : "0";

        // A "0" character, a blank currencyAdditional and one shorter than the payment code all
        // give the same key with no variant character. getCode() must be at least 1, because a
        // code of 0 passes the length check and makes the substring start at -1.
        if (!paymentNo.equals("0")) {
            sb.append(paymentNo);
        }

        sb.append(gatewaySubType.getFlag());

        // Returns null when either map lacks an entry, so callers must handle an unknown
        // combination.
        return gateWays.get(gateWayId.get(sb.toString()));
    }

    public static PaymentCompanyInfo getCompanyInfo(String payeaseType) {
        return gateWays.get(gateWayId.get(payeaseType));
    }

    /**
     * Returns the shared list itself, so any change a caller makes is seen by every other reader.
     */
    public static List<PayeaseBanks> getOnlineBankList() {
        return onlineBankList;
    }
    
    /**
     * Builds eight disabled PermissionInfo entries with zero limits, with WithDraw appearing
     * twice, and serialises them with Gson. That output is then replaced by a literal JSON string
     * listing the same eight entries.
     */
    public static void main(String args[]){
        List<PermissionInfo> permissionInfoList = new ArrayList<PermissionInfo>();
        PermissionInfo pinfo1 = new PermissionInfo();
        pinfo1.setPermission(PermissionEnum.CreateInvoice);
        pinfo1.setAwardMoney(0L);
        pinfo1.setLimitDailyMoney(0L);
        pinfo1.setLimitTotalMoney(0L);
        pinfo1.setEnable(false);
        permissionInfoList.add(pinfo1);
       
        PermissionInfo pinfo2 = new PermissionInfo();
        pinfo2.setPermission(PermissionEnum.StaticQRCODE);
        pinfo2.setAwardMoney(0L);
        pinfo2.setLimitDailyMoney(0L);
        pinfo2.setLimitTotalMoney(0L);
        pinfo2.setEnable(false);
        permissionInfoList.add(pinfo2);
        
        PermissionInfo pinfo3 = new PermissionInfo();
        pinfo3.setPermission(PermissionEnum.Transfer);
        pinfo3.setAwardMoney(0L);
        pinfo3.setLimitDailyMoney(0L);
        pinfo3.setLimitTotalMoney(0L);
        pinfo3.setEnable(false);
        permissionInfoList.add(pinfo3);
        
        PermissionInfo pinfo4 = new PermissionInfo();
        pinfo4.setPermission(PermissionEnum.WithDraw);
        pinfo4.setAwardMoney(0L);
        pinfo4.setLimitDailyMoney(0L);
        pinfo4.setLimitTotalMoney(0L);
        pinfo4.setEnable(false);
        permissionInfoList.add(pinfo4);
        
        PermissionInfo pinfo5 = new PermissionInfo();
        pinfo5.setPermission(PermissionEnum.WithDraw);
        pinfo5.setAwardMoney(0L);
        pinfo5.setLimitDailyMoney(0L);
        pinfo5.setLimitTotalMoney(0L);
        pinfo5.setEnable(false);
        permissionInfoList.add(pinfo5);
        
        PermissionInfo pinfo6 = new PermissionInfo();
        pinfo6.setPermission(PermissionEnum.ScanPay);
        pinfo6.setAwardMoney(0L);
        pinfo6.setLimitDailyMoney(0L);
        pinfo6.setLimitTotalMoney(0L);
        pinfo6.setEnable(false);
        permissionInfoList.add(pinfo6);
        
        PermissionInfo pinfo7 = new PermissionInfo();
        pinfo7.setPermission(PermissionEnum.TopUp);
        pinfo7.setAwardMoney(0L);
        pinfo7.setLimitDailyMoney(0L);
        pinfo7.setLimitTotalMoney(0L);
        pinfo7.setEnable(false);
        permissionInfoList.add(pinfo7);
        
        PermissionInfo pinfo8 = new PermissionInfo();
        pinfo8.setPermission(PermissionEnum.Event1);
        pinfo8.setAwardMoney(0L);
        pinfo8.setLimitDailyMoney(0L);
        pinfo8.setLimitTotalMoney(0L);
        pinfo8.setEnable(false);
        permissionInfoList.add(pinfo8);
        
        Gson gson = new Gson();
        String strJosn = gson.toJson(permissionInfoList);
        
        strJosn = "[{\"permission\":\"CreateInvoice\",\"enable\":false,\"limitDailyMoney\":0,\"limitTotalMoney\":0,\"awardMoney\":0},{\"permission\":\"StaticQRCODE\",\"enable\":false,\"limitDailyMoney\":0,\"limitTotalMoney\":0,\"awardMoney\":0},{\"permission\":\"Transfer\",\"enable\":false,\"limitDailyMoney\":0,\"limitTotalMoney\":0,\"awardMoney\":0},{\"permission\":\"WithDraw\",\"enable\":false,\"limitDailyMoney\":0,\"limitTotalMoney\":0,\"awardMoney\":0},{\"permission\":\"WithDraw\",\"enable\":false,\"limitDailyMoney\":0,\"limitTotalMoney\":0,\"awardMoney\":0},{\"permission\":\"ScanPay\",\"enable\":false,\"limitDailyMoney\":0,\"limitTotalMoney\":0,\"awardMoney\":0},{\"permission\":\"TopUp\",\"enable\":false,\"limitDailyMoney\":0,\"limitTotalMoney\":0,\"awardMoney\":0},{\"permission\":\"Event1\",\"enable\":false,\"limitDailyMoney\":0,\"limitTotalMoney\":0,\"awardMoney\":0}]";

        // The anonymous TypeToken subclass keeps the generic List<PermissionInfo> type, which Gson
        // needs in order to build PermissionInfo objects instead of plain maps.
        List<PermissionInfo> list = gson.fromJson(strJosn, new TypeToken<List<PermissionInfo>>(){}.getType());
       String ss = "";

    }
}
