package net.misara.merchant.model;

import lombok.Data;

/**
 * A row of d_wechat_users / d_wechat_users_old: a WeChat user profile.
 */
@Data
public class WechatUser {

    private String openid;
    private String nickname;
    private Integer sex;
    private String country;
    private String province;
    private String city;

}
