/*
 * Holds the per-wallet add-on settings: merchant naming, business category, Azupay credentials and
 * a WeChat H5 payment flag. Lombok generates the accessors, a builder and both constructors.
 */
package net.misara.common.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@Builder
@NoArgsConstructor
public class WalletAddOnDO implements Serializable {

    private int id;

    private String walletId;

    private String businessCategory;

    private String merchantName;

    private String merchantShortName;

    /**
     * Azupay Client ID
     */
    private String azupayClientId;

    /**
     * Azupay Secret Key
     */
    private String azupaySecretKey;

    /**
     * Azupay Distributable Key
     */
    private String azupayDistributableKey;

    /**
     * This is a boxed Boolean, so it can be null as well as true or false, and unboxing it needs a
     * null check.
     */
    private Boolean wechatH5PaymentEnabled;

    /**
     * Timestamps are strings and are not parsed here.
     */
    private String createdOn;

    private String updateOn;
}
