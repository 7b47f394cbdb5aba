package net.misara.merchant.common.domain;

import java.util.List;

import lombok.Data;

/**
 * The merchant's online store settings: API user id and key, and the wallets with their website.
 */
@Data
public class OnlineStoreVO {

    private String userId;
    private String key;
    private List<WalletInfo> wallets;

    @Data
    public static class WalletInfo {
        private String walletId;
        private String walletName;
        private String websiteUrl;
    }
}
