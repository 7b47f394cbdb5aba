package net.misara.merchant.service.impl;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.misara.common.domain.WalletStatusEnum;
import net.misara.common.model.OrgWallet;
import net.misara.common.model.TransactionOrder;
import net.misara.common.util.UTCTime;
import net.misara.merchant.repository.OrgWalletMapper;
import net.misara.merchant.repository.UserAccountMapper;
import net.misara.merchant.service.ITransactionOrderModule;
import net.misara.merchant.service.WalletStatusJob;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * Finishes the disable of wallets left PENDING because they still had pending transaction
 * orders: once a minute, each such wallet without pending orders is set DISABLED. Enabling a
 * wallet takes it off the list.
 */
@Service
public class WalletStatusJobImpl implements WalletStatusJob {

    private static final Logger logger = LoggerFactory.getLogger(WalletStatusJobImpl.class);

    @Autowired
    private ITransactionOrderModule transactionOrderModule;

    @Autowired
    private OrgWalletMapper orgWalletMapper;

    @Autowired
    private UserAccountMapper userAccountMapper;

    private final Set<String> walletsToDisable = ConcurrentHashMap.newKeySet();

    private final Object lock = new Object();

    @Override
    public void disableWallet(final String walletId) {
        walletsToDisable.add(walletId);
    }

    /**
     * Returns true: no disable of this wallet is left to run.
     */
    @Override
    public boolean enableWallet(final String walletId) {
        // waits for a disable of this wallet that is under way, so the caller's enable comes last
        synchronized (lock) {
            walletsToDisable.remove(walletId);
        }
        return true;
    }

    @Scheduled(fixedDelay = 60 * 1000)
    public void disablePendingWallets() {
        for (String walletId : walletsToDisable) {
            List<TransactionOrder> pendingOrders = transactionOrderModule.getPendingOrderByWallet(walletId);
            // null means the orders could not be read; try again next time
            if (pendingOrders == null || !pendingOrders.isEmpty()) {
                continue;
            }
            synchronized (lock) {
                if (!walletsToDisable.remove(walletId)) {
                    continue;
                }
                try {
                    OrgWallet wallet = orgWalletMapper.getOrgWalletByCode(walletId);
                    if (wallet == null || !(WalletStatusEnum.PENDING.equalWith(wallet.getDisabled())
                            || WalletStatusEnum.DISABLED.equalWith(wallet.getDisabled()))) {
                        continue;
                    }
                    OrgWallet update = new OrgWallet();
                    update.setAccountCode(walletId);
                    update.setDisabled(WalletStatusEnum.DISABLED.getCode());
                    update.setModifyDate(UTCTime.getUTCTime());
                    orgWalletMapper.updateWallet(update);
                    userAccountMapper.updateUserWallet(walletId, WalletStatusEnum.DISABLED.getCode());
                    logger.info("wallet disabled: " + walletId);
                } catch (Exception e) {
                    logger.error("disable wallet failed: " + walletId, e);
                    walletsToDisable.add(walletId);
                }
            }
        }
    }
}
