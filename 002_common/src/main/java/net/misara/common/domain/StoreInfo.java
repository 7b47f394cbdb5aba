/*
 * Carries a merchant store's id and name, plus the id and name of the secondary merchant that
 * receives payment. All four are Strings that stay null until set. Lombok's @Data supplies equals,
 * hashCode and toString over these four fields, and the explicit accessors take the place of the
 * generated ones.
 */
package net.misara.common.domain;

import lombok.Data;

@Data
public class StoreInfo {

    /**
     * 商户门店 id
     */
    private String storeId;

    /**
     * 商户门店名称
     */
    private String storeName;

    /**
     * 收款二级商户 id
     */
    private String secondaryMerchantId;

    /**
     * 收款二级商户名称
     */
    private String secondaryMerchantName;

    public String getStoreId() {
        return storeId;
    }

    public String getStoreName() {
        return storeName;
    }

    public String getSecondaryMerchantId() {
        return secondaryMerchantId;
    }

    public String getSecondaryMerchantName() {
        return secondaryMerchantName;
    }

    public void setStoreId(String storeId) {
        this.storeId = storeId;
    }

    public void setStoreName(String storeName) {
        this.storeName = storeName;
    }

    public void setSecondaryMerchantId(String secondaryMerchantId) {
        this.secondaryMerchantId = secondaryMerchantId;
    }

    public void setSecondaryMerchantName(String secondaryMerchantName) {
        this.secondaryMerchantName = secondaryMerchantName;
    }
}
