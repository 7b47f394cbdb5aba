package net.misara.merchant.service;

import net.misara.common.domain.PaymentType;

public interface IEWalletPermissionModule {

    /**
     * Overloaded, so permission can be checked by user id or by payment type.
     */
    boolean HasPermission(String userID,FuncType funcType);

    boolean HasPermission(PaymentType paymentType,FuncType funcType);

    public enum FuncType{
        TOP_UP,
        SETTLE,
        SCAN_STATIC,
        SCAN_INVOICE,
        INTERNATIONAL_REMIT,
        APP_E_PAY,
        APP_TRANSFER,
        APP_CCFX
    }
}
