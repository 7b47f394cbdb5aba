package net.misara.merchant.service.impl;

import net.misara.common.domain.OrderIdTagEnum;
import net.misara.merchant.service.IIDGenerator;
import net.misara.merchant.service.INoSqlKeyModule;
import net.misara.merchant.service.INoSqlModule;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Ids are the tag's flag, the UTC date and a daily counter per tag: the third SETTLE id of a day
 * is "S" + yyyyMMdd + "00000003".
 */
@Service
public class CIDGenerator implements IIDGenerator {

    @Autowired
    private INoSqlKeyModule noSqlKeyModule;

    @Autowired
    private INoSqlModule noSqlModule;

    @Override
    public String getId(OrderIdTagEnum code) {
        String prefix = code.getFlag() + "_ID_TODAY_";
        String key = noSqlKeyModule.getKeyOfToday(prefix);
        // the date is taken from the key, so id and counter always name the same day
        String day = key.substring(prefix.length());
        long ret = noSqlModule.incr(key);
        // the daily counter is dropped a day after its first use
        if (ret == 1) {
            noSqlModule.expireKey(key, 86400);
        }
        return code.getFlag() + day + String.format("%08d", ret);
    }
}
