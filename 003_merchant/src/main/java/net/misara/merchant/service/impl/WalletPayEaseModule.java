/*
 * Wraps three WalletPayeaseMapper calls. The two writes turn a mapper exception into a logged
 * false, while the read lets a mapper exception reach the caller.
 */
package net.misara.merchant.service.impl;

import net.misara.merchant.repository.WalletPayeaseMapper;
import net.misara.merchant.service.IWalletPayEaseModule;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Links a wallet code to its PayEase number (d_WALLET_PAYEASETYPE).
 */
@Service
public class WalletPayEaseModule implements IWalletPayEaseModule {

    @Autowired
    private WalletPayeaseMapper walletPayeaseMapper;

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    @Override
    public boolean addWalletPayEaseRelation(String walletCode, String payeaseNo) {
        try {
            // Success means the mapper reported at least one row written.
            return walletPayeaseMapper.addWalletPayease(walletCode, payeaseNo) >= 1;
        } catch (Exception e) {
            logger.error("add wallet payease relation failed. wallet: " + walletCode, e);
            return false;
        }
    }

    /**
     * Updates the wallet's PayEase number, or adds the link when the wallet has none yet.
     */
    @Override
    public boolean updateWalletPayEaseRelation(String walletCode, String payeaseNo) {
        try {
            int ret = walletPayeaseMapper.updateWalletPayeaseNoByWalletCode(walletCode, payeaseNo);
            // Zero rows updated means the wallet has no link yet, so one is inserted. The result
            // is whichever count came last; for example, an update of 0 followed by an insert of 1
            // gives true.
            if (ret == 0) {
                ret = walletPayeaseMapper.addWalletPayease(walletCode, payeaseNo);
            }
            return ret >= 1;
        } catch (Exception e) {
            logger.error("update wallet payease relation failed. wallet: " + walletCode, e);
            return false;
        }
    }

    /**
     * Returns null when the wallet has no PayEase number.
     */
    @Override
    public String getPayeaseNoByAccountCode(String walletCode) {
        // There is no try here, so a mapper exception reaches the caller rather than becoming
        // null.
        return walletPayeaseMapper.getPayeaseNoByWalletCode(walletCode);
    }
}
