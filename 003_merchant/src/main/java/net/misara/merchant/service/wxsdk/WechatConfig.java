package net.misara.merchant.service.wxsdk;

import lombok.Data;
import net.misara.common.domain.CurrencyType;

/**
 * <p>
 *  微信账户信息配置类
 * </p>
 *
 */
@Data
public class WechatConfig {
    // 公众账号ID
    private String appId;

    //MCH_ID 这个商户ID
    private String mchId;

    //这个商户上线的微信子商户号
    private String subMchId;

    // 签名方式
    private WechatPayConstants.SignType signType;

    //签名用的秘钥
    private String privateKey;
    
    //微信支持币种
    private CurrencyType currencyType;
}
