package net.misara.merchant.service;

import java.util.List;

import net.misara.common.model.BankAccount;
import net.misara.common.model.SettleOrder;
import net.misara.common.model.TransactionOrder;
import net.misara.common.model.WithdrawMoneyOrder;

public interface IWithdrawMoneyOrderModule {
    /**
     * Takes the withdraw order, its settle order and the user's transaction order together, plus
     * the wallet's account code.
     */
    boolean addWithdrawMoneyOrder(WithdrawMoneyOrder order, SettleOrder settleOrder, TransactionOrder userOrder, String accountCode);

    /**
     * orderId is passed as a String, not a number.
     */
    List<WithdrawMoneyOrder> getWithdrawMoneyOrder(Integer orgId, String code, String orderId);

    boolean updateWithdrawMoneyOrderStatus(String orderId, Integer status);

    boolean isWithdrawExisted(String tranId);

    boolean refundAfterVerify(TransactionOrder order, BankAccount bankAccount);
}
