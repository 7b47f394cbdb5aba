/*
 * Spring REST endpoints under /finance let a logged-in merchant user request a withdrawal from an
 * organisation wallet to a registered bank account, list that user's withdrawal orders, and draw a
 * fresh settle order id. The POST handler checks, in turn, the request data, the user, the
 * withdraw permission, the payment password for e-wallet merchants, wallet ownership, the balance
 * and the bank account. It then builds four objects in a fixed order: a withdraw order, a settle
 * order and a transaction order, then a reduced wallet balance. All four go to the withdraw order
 * module in one call. generateWithdrawMoneyOrder must run first, because the other builders read
 * its id, amount, dates, code and IP. Handled outcomes all return HTTP 200, with the result
 * carried as a ResCode in the body.
 */
package net.misara.merchant.controller.finance;

import java.math.BigDecimal;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import net.misara.common.domain.BankAccountStatusEnum;
import net.misara.common.domain.CurrencyType;
import net.misara.common.domain.LoginContext;
import net.misara.common.domain.MerchantType;
import net.misara.common.domain.OrderIdTagEnum;
import net.misara.common.domain.PermissionCode;
import net.misara.common.domain.ResCode;
import net.misara.common.domain.SettleStatusEnum;
import net.misara.common.domain.SettleTypeEnum;
import net.misara.common.domain.TransactionStatus;
import net.misara.common.domain.TransactionTypeEnum;
import net.misara.common.domain.WhetherEnum;
import net.misara.common.domain.WithdrawTypeEnum;
import net.misara.common.model.BankAccount;
import net.misara.common.model.OrgWallet;
import net.misara.common.model.SettleOrder;
import net.misara.common.model.TransactionOrder;
import net.misara.common.model.WithdrawMoneyOrder;
import net.misara.common.util.GenerateTransactionOrderId;
import net.misara.common.util.LoginContextHolder;
import net.misara.common.util.UTCTime;
import net.misara.merchant.common.domain.WithdrawMoneyStatusEnum;
import net.misara.merchant.common.utils.IPUtil;
import net.misara.merchant.controller.finance.requestbody.RequestAddWithdrawMoneyBody;
import net.misara.merchant.controller.finance.responsebody.ResponseAddWithdrawMoneyBody;
import net.misara.merchant.controller.finance.responsebody.ResponseWithdrawMoneyOrdersBody;
import net.misara.merchant.model.OrgUser;
import net.misara.merchant.model.Organisation;
import net.misara.merchant.service.IBankAccountModule;
import net.misara.merchant.service.IIDGenerator;
import net.misara.merchant.service.INoSqlServiceModule;
import net.misara.merchant.service.IOrganisationModule;
import net.misara.merchant.service.IPermissionModule;
import net.misara.merchant.service.ITransactionOrderModule;
import net.misara.merchant.service.IUserDataModule;
import net.misara.merchant.service.IWithdrawMoneyOrderModule;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/finance")
public class WithdrawMoneyController {
    @Autowired
    ITransactionOrderModule transactionOrderModule;

    @Autowired
    IWithdrawMoneyOrderModule drawMoneyOrderModule;

    @Autowired
    IOrganisationModule organisationModule;

    @Autowired
    IBankAccountModule bankAccountModule;

    @Autowired
    IUserDataModule userDataModule;

    @Autowired
    IPermissionModule permissionModule;

    /**
     * Used only to supply the auto-increment number from which each withdraw order id is built.
     */
    @Autowired
    private INoSqlServiceModule noSqlServiceModule;

    /**
     * Supplies settle order ids, both for new settle orders and for the id-generation endpoint.
     */
    @Autowired
    private IIDGenerator idGenerator;

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Each failed check sets a specific ResCode and returns at once. On success, only the new
     * withdraw order id is set on the response.
     */
    @RequestMapping(value = "/withdrawalsmoney", method = RequestMethod.POST)
    public ResponseEntity<?> addWithdrawMoneyOrder(
            @RequestBody RequestAddWithdrawMoneyBody requeset, HttpServletRequest httpServletRequest) {

        ResponseAddWithdrawMoneyBody response = new ResponseAddWithdrawMoneyBody();
        // Organisation and user ids come from the request's login context, not from the body, so
        // ownership and bank account lookups are always scoped to the caller.
        LoginContext context = LoginContextHolder.getContext();
        int orgId = context.getOrganisationId();
        String userId = context.getUserId();

        // A failed checkData does not return early; it skips the else branch and reaches the
        // shared return at the end.
        if (!requeset.checkData()) { // check the parameters are correct
            logger.error("addWithdrawMoneyOrder, checkData return false, the parameters are not correct.");
            response.setCode(ResCode.WITHDRAW_MONEY_PARAMETER_ERROR);
        }
        else {

            // 判断是否有提现权限
            OrgUser user = userDataModule.getOrgUser(userId);
            if (user == null) { // get user data failed
                logger.error("addWithdrawMoneyOrder get user failed.");
                response.setCode(ResCode.WITHDRAW_MONEY_GET_USER_FAIL);
                return new ResponseEntity<>(response, HttpStatus.OK);
            }

            // 检查权限
            if (!permissionModule.hasPermission(user, PermissionCode.WITHDRAW_OPERATE)) {
                logger.error("addWithdrawMoneyOrder get user failed.");
                response.setCode(ResCode.WITHDRAW_MONEY_NO_PERMISSION);
                return new ResponseEntity<>(response, HttpStatus.OK);
            }

            // verify payment password, only e-wallet need.
            Organisation organisation = organisationModule.getOrg(user.getOrganisationId());
            if (organisation.getMerchantType() == MerchantType.EWALLET) {
                ResCode resCode = userDataModule.checkPaymentPassword(user, requeset.getPaymentPassword());
                if (resCode != ResCode.SUCCESS) {
                    logger.error("addWithdrawMoneyOrder payment password error." + user);
                    response.setCode(ResCode.FAIL_PASSWORD_INCORRECT);
                    return new ResponseEntity<>(response, HttpStatus.OK);
                }
            }

            // 获取钱包
            OrgWallet wallet = organisationModule.getWalletByCode(requeset.getAccountCode());
            if (wallet == null) { // get wallet failed
                logger.error("addWithdrawMoneyOrder get wallet failed.");
                response.setCode(ResCode.WITHDRAW_MONEY_GET_WALLET_FAIL);
                return new ResponseEntity<>(response, HttpStatus.OK);
            }
            else if (wallet.getOrganisationId() != orgId) { // wallet of another organisation
                logger.error("addWithdrawMoneyOrder wallet of another organisation. accountCode:[{}]", requeset.getAccountCode());
                response.setCode(ResCode.WITHDRAW_MONEY_NO_PERMISSION);
                return new ResponseEntity<>(response, HttpStatus.OK);
            }
            else if (wallet.getCurrency() == CurrencyType.CNY.getId()) {
                wallet.setCurrency(organisationModule.getPrimaryCurrencyIdByUserId(userId));
            }
            BigDecimal amount = requeset.getAmount();// 钱包要提取的金额
            // BigDecimal.compareTo returns -1, 0 or 1, so only a strictly smaller balance is
            // refused. A balance of 100.00 against a request for 100.00 gives 0 and passes; 99.99
            // against 100.00 gives -1 and is rejected.
            if (wallet.getAmount().compareTo(requeset.getAmount()) == -1) { // wallet amount is less than request amount
                logger.warn("addWithdrawMoneyOrder wallet does not have sufficient money, wallet amount:[{}], request amount:[{}].", wallet.getAmount(), requeset.getAmount());
                response.setCode(ResCode.WITHDRAW_MONEY_WALLET_INSUFFICIENT);
                return new ResponseEntity<>(response, HttpStatus.OK);
            }

            // 获取银行账号
            List<BankAccount> bankAccountList = bankAccountModule.getUserBankAccounts(orgId,
                requeset.getBankAccountId(), wallet.getCurrency(), null, null, WhetherEnum.NO.getId());

            // Exactly one matching account is required; none, or more than one, is treated as a
            // lookup failure.
            if (CollectionUtils.isEmpty(bankAccountList) || 1 != bankAccountList.size()) {
                logger.error("addWithdrawMoneyOrder get bank accout failed. bankId:[{}]", requeset.getBankAccountId());
                response.setCode(ResCode.WITHDRAW_MONEY_GET_BANKACCOUNT_FAIL);
                return new ResponseEntity<>(response, HttpStatus.OK);
            }

            BankAccount bankAccount = bankAccountList.get(0);
            // Only an account in APPROVED status may receive funds; any other status is rejected
            // with its own code.
            if (BankAccountStatusEnum.APPROVED.getId() != bankAccount.getStatus()) {
                // 银行账号非审核通过状态
                logger.error("addWithdrawMoneyOrder bank accout status is not approved. bankId:[{}], status:[{}]",requeset.getBankAccountId(), bankAccount.getStatus());
                response.setCode(ResCode.WITHDRAW_MONEY_GET_BANKACCOUNT_STATUS_ERROR);
                return new ResponseEntity<>(response, HttpStatus.OK);
            }

            WithdrawMoneyOrder withdrawMoneyOrder = new WithdrawMoneyOrder();
            String clientIP = IPUtil.getClientIP(httpServletRequest);
            generateWithdrawMoneyOrder(userId, orgId, requeset, bankAccount, wallet, user, withdrawMoneyOrder, clientIP);
            SettleOrder settleOrder = new SettleOrder();
            // The settle order is tied to the withdraw order through its order id and create date,
            // so it must be built after generateWithdrawMoneyOrder.
            generateSettleOrder(userId, orgId, amount, withdrawMoneyOrder.getOrderId(), requeset, bankAccount,
                withdrawMoneyOrder, wallet, user, settleOrder);

            TransactionOrder transactionOrder = new TransactionOrder();
            // The transaction order reuses the withdraw order id as its order id, nonce and
            // customer order id, so all three records share one key.
            generateTranasction(withdrawMoneyOrder, wallet, transactionOrder, organisation);

            // This only lowers the balance on the in-memory wallet object. Whether it is stored
            // depends on the module call below, which receives the account code rather than the
            // wallet.
            generateWalletUpdate(withdrawMoneyOrder, wallet);

            // Only RuntimeException is caught. In that case the error is logged, a failure code is
            // set and no order id is returned to the client.
            try {
                drawMoneyOrderModule.addWithdrawMoneyOrder(withdrawMoneyOrder, settleOrder, transactionOrder,
                        requeset.getAccountCode());
                response.setWithdrawMoneyOrderId(withdrawMoneyOrder.getOrderId());
            } catch (RuntimeException e) {
                logger.error("addWithdrawMoneyOrder, addWithdrawMoneyOrder throws exception, exception : {}", e.getMessage());
                response.setCode(ResCode.WITHDRAW_MONEY_ADD_WITHDRAWMONEY_FAIL);
            }
        }

        return new ResponseEntity<>(response, HttpStatus.OK);
    }

    /**
     * Each call draws a new settle id and returns it as the raw body. Nothing is stored, and no
     * permission check is made here.
     */
    @RequestMapping(value = "/generate-settle-order-id", method = RequestMethod.GET)
    public ResponseEntity<?> refundVerifyMoney() {
        return ResponseEntity.ok(idGenerator.getId(OrderIdTagEnum.SETTLE));
    }

    /**
     * The optional userCode and orgId parameters cannot widen the query. They are accepted only
     * when absent or equal to the caller's context values, and the lookup always uses the context
     * values.
     */
    @RequestMapping(value = "/withdrawalsmoney", method = RequestMethod.GET)
    public ResponseEntity<?> getWithdrawMoneyOrder(
            @RequestParam(value = "orderId", required = false) String orderId,
            @RequestParam(value = "userCode", required = false) String userCode,
            @RequestParam(value = "orgId", required = false) Integer organizationId
    ) {
        ResponseWithdrawMoneyOrdersBody response = new ResponseWithdrawMoneyOrdersBody();

        LoginContext context = LoginContextHolder.getContext();
        int orgId = context.getOrganisationId();
        String userId = context.getUserId();
        // A null orderId or one of up to 32 characters passes; a 33-character id is rejected.
        if (orderId != null && orderId.length() > 32) {
            logger.error("getWithdrawMoneyOrder  parameters error, order is not null, order_id length is too long.");
            response.setCode(ResCode.WITHDRAW_MONEY_PARAMETER_ERROR);
            return new ResponseEntity<>(response, HttpStatus.OK);
        }

        // The Integer parameter is unboxed for the comparison, so values rather than references
        // are compared. For example, with context org 7, orgId=7 or no orgId passes, while
        // orgId=8, or a userCode for another user, is rejected.
        if ((userCode == null || userCode.equals(userId))
            && (organizationId == null || (organizationId == orgId))) {
            // checked that parameters are correct
        } else {
            logger.error(
                    "getWithdrawMoneyOrder fail! some of parameters are incorrect. request : orgId:[{}],userCode:[{}], orderId:[{}]; context: orgId:[{}],userCode:[{}]",
                    organizationId, userCode, orderId, orgId, userId);
            logger.error("getWithdrawMoneyOrder parameters error.");
            response.setCode(ResCode.WITHDRAW_MONEY_PARAMETER_ERROR);
            return new ResponseEntity<>(response, HttpStatus.OK);
        }

        List<WithdrawMoneyOrder> drawMoneyOrders = drawMoneyOrderModule.getWithdrawMoneyOrder(orgId, userId, orderId);
        // Null signals a failed lookup. An empty list is not an error and is returned as an empty
        // result.
        if (drawMoneyOrders == null) { // get drawMoneyOrders failed
            response.setCode(ResCode.WITHDRAW_MONEY_LIST_FAIL);
        }
        else {
            response.setWithdrawMoneyOrders(drawMoneyOrders);
        }

        return new ResponseEntity<>(response, HttpStatus.OK);
    }

    /**
     * Fills the passed order in place, taking payee details from the bank account and amount,
     * account code and reference from the request. The id is formatted from the NoSQL
     * auto-increment counter.
     */
    private void generateWithdrawMoneyOrder(String userId, int orgId, RequestAddWithdrawMoneyBody requeset,
            BankAccount bankAccount, OrgWallet wallet, OrgUser user, WithdrawMoneyOrder withdrawMoneyOrder,
            String clientIP) {

        withdrawMoneyOrder.setOrderId(GenerateTransactionOrderId.getTransactionOrderWallet(noSqlServiceModule.getAutoIncrementOrderID()));

        withdrawMoneyOrder.setOrgId(orgId);
        withdrawMoneyOrder.setCode(userId);

        withdrawMoneyOrder.setAccountId(requeset.getAccountCode());

        withdrawMoneyOrder.setName(user.getName());

        withdrawMoneyOrder.setCurrency(wallet.getCurrency());
        withdrawMoneyOrder.setAmount(requeset.getAmount());
        // Both fees are fixed at zero, so the settle and transaction amounts equal the requested
        // amount.
        withdrawMoneyOrder.setTransferFee(0);
        withdrawMoneyOrder.setServiceFee(0);

        withdrawMoneyOrder.setStatus(WithdrawMoneyStatusEnum.INIT.getId()); // 申请成功，等待审核状态
        withdrawMoneyOrder.setPayee(bankAccount.getPayee());// 收款人

        withdrawMoneyOrder.setAccountName(bankAccount.getAccountName());// 收款人账户中文名或英文名，取对公/对私账户中文或英文名称
        withdrawMoneyOrder.setLinkmanAddress(bankAccount.getLinkmanAddress());// 收款人地址

        withdrawMoneyOrder.setLinkmanCountry(bankAccount.getLinkmanCountry());// 收款人国家

        // 收款银行国家代码
        withdrawMoneyOrder.setCountry(0);

        withdrawMoneyOrder.setRegisterBank(bankAccount.getRegisterBank()); // 收款银行

        withdrawMoneyOrder.setAccountNumber(bankAccount.getAccountNumber());// 收款账号

        withdrawMoneyOrder.setBranchBankAddress(bankAccount.getBranchBankAddress());// 收款银行地址

        withdrawMoneyOrder.setSwiftCode(bankAccount.getSwiftCode());// 收款人Swift Code

        withdrawMoneyOrder.setIntermediaryBank(bankAccount.getIntermediaryBank());

        withdrawMoneyOrder.setEmail(bankAccount.getEmail());// Email
        withdrawMoneyOrder.setTel(bankAccount.getTel());// Tel

        withdrawMoneyOrder.setPhone(bankAccount.getPhone());
        withdrawMoneyOrder.setFax(bankAccount.getFax());
        withdrawMoneyOrder.setMoreInformation(bankAccount.getMoreInformation());
        withdrawMoneyOrder.setReference(requeset.getReference());

        withdrawMoneyOrder.setIp(clientIP);
        withdrawMoneyOrder.setType(WithdrawTypeEnum.WITHDRAW.getCode());

        // One timestamp serves as both create and modify date. The settle order, transaction order
        // and wallet update copy it, so all records share the same time.
        String now = UTCTime.getUTCTime();
        withdrawMoneyOrder.setCreateDate(now);
        withdrawMoneyOrder.setModifyDate(now);

    }

    /**
     * Fills the passed settle order in place, with Pending status. It takes the amount and wallet
     * fields from the arguments, and the payee fields from the same bank account as the withdraw
     * order.
     */
    private void generateSettleOrder(String userId, int orgId, BigDecimal amount, String withdrawMoneyOrderId,
            RequestAddWithdrawMoneyBody requeset, BankAccount bankAccount, WithdrawMoneyOrder withdrawMoneyOrder,
            OrgWallet wallet, OrgUser user, SettleOrder settleOrder) {
        settleOrder.setSettleOrderId(idGenerator.getId(OrderIdTagEnum.SETTLE));
        settleOrder.setOrderId(withdrawMoneyOrderId); // 订单号
        settleOrder.setOrgId(orgId);

        settleOrder.setWalletName(wallet.getAccountName());
        settleOrder.setCurrency(wallet.getCurrency());
        settleOrder.setAmount(amount);
        settleOrder.setStatus(SettleStatusEnum.Pending.getId());

        settleOrder.setPayeeName(bankAccount.getPayee());
        settleOrder.setPayeeBankCountry(bankAccount.getCountry());
        settleOrder.setPayeeRegisterBank(bankAccount.getRegisterBank()); // 收款银行
        settleOrder.setPayeeAccountNumber(bankAccount.getAccountNumber());
        settleOrder.setPayeeAccountName(bankAccount.getAccountName());// 收款人账户中文名或英文名，取对公/对私账户中文或英文名称

        settleOrder.setPayeeIntermediaryBank(bankAccount.getIntermediaryBank());
        settleOrder.setPayeeBranchBankAddress(bankAccount.getBranchBankAddress());// 收款银行地址
        settleOrder.setPayeeSwiftCode(bankAccount.getSwiftCode());
        settleOrder.setPayeeLineNumber(bankAccount.getLineNumber());
        settleOrder.setPayerCode(userId);

        settleOrder.setLinkmanAddress(bankAccount.getLinkmanAddress());

        // The reference is joined by plain string concatenation. For example, reference "rent" and
        // order id "W123" give "rent,W123", while a null reference gives "null,W123".
        settleOrder.setReference(withdrawMoneyOrder.getReference() + "," + withdrawMoneyOrderId);

        settleOrder.setType(SettleTypeEnum.WITHDRAW.getCode());

        // Both dates copy the withdraw order's create date, which equals its modify date.
        settleOrder.setCreateDate(withdrawMoneyOrder.getCreateDate());
        settleOrder.setModifyDate(withdrawMoneyOrder.getCreateDate());
    }

    /**
     * Fills the passed transaction order in place from the finished withdraw order, with pending
     * status.
     */
    private void generateTranasction(WithdrawMoneyOrder withdrawMoneyOrder, OrgWallet wallet,
            TransactionOrder transactionOrder, Organisation org) {
        transactionOrder.setOrderId(withdrawMoneyOrder.getOrderId());
        transactionOrder.setNonce(withdrawMoneyOrder.getOrderId());
        transactionOrder.setType(TransactionTypeEnum.Withdrawals.getDesc());
        transactionOrder.setCreateDate(withdrawMoneyOrder.getCreateDate());
        transactionOrder.setAmount(withdrawMoneyOrder.getAmount());
        // The numeric currency id is mapped through CurrencyType to its English description, so
        // the transaction stores a name rather than the id.
        transactionOrder
                .setCurrency(CurrencyType.getEnum(withdrawMoneyOrder.getCurrency().intValue()).getDescEng());

        // Only EWALLET merchants get a payer id, namely the requesting user's code; for other
        // merchant types it is left unset.
        if (org.getMerchantType().equals(MerchantType.EWALLET)) {
            transactionOrder.setPayerId(withdrawMoneyOrder.getCode());
        }

        transactionOrder.setOrganisationId(withdrawMoneyOrder.getOrgId());
        transactionOrder.setUserId(withdrawMoneyOrder.getCode());
        transactionOrder.setStatus(TransactionStatus.pending);
        transactionOrder.setCustomerOrderId(withdrawMoneyOrder.getOrderId());
        transactionOrder.setIp(withdrawMoneyOrder.getIp());
        // The same literal text fills the product name and both URL fields.
        transactionOrder.setProductName("Withdraw Money");
        transactionOrder.setAccountCode(wallet.getAccountCode());
        transactionOrder.setReturnUrl("Withdraw Money");
        transactionOrder.setCallbackUrl("Withdraw Money");

        transactionOrder.setPaymentMethod("none"); // 提现不使用支付方式

    }

    /**
     * Lowers the in-memory balance by the order amount; for example, 250.00 minus 100.00 leaves
     * 150.00. The earlier balance check keeps the result at zero or above for the balance read at
     * that time.
     */
    private void generateWalletUpdate(WithdrawMoneyOrder withdrawMoneyOrder, OrgWallet wallet) {
        wallet.setAmount(wallet.getAmount().subtract(withdrawMoneyOrder.getAmount()));
        // The modify date matches the orders' timestamp, so the wallet change shares their time.
        wallet.setModifyDate(withdrawMoneyOrder.getModifyDate());
    }
}
