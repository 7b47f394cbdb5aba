/*
 * Handles a merchant's POST /withdraw call. It checks the request against a stored transaction
 * order, white list, user, signature, bank account and wallet balance, and returns a result code
 * at the first failure. On success it builds a withdraw order, a settle order, a new withdrawal
 * transaction and an in-memory wallet debit, then hands them to the withdraw module in one call.
 * The private generate* helpers fill objects passed in rather than returning new ones. They share
 * the wallet, whose currency may be replaced, and the withdraw order, whose id, amount and
 * timestamp the later helpers read, so the order in which they are called matters.
 */
package net.misara.merchant.controller.withdraw;

import java.math.BigDecimal;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;

import net.misara.common.domain.BankAccountStatusEnum;
import net.misara.common.domain.CurrencyType;
import net.misara.common.domain.OrderIdTagEnum;
import net.misara.common.domain.ResCode;
import net.misara.common.domain.SettleStatusEnum;
import net.misara.common.domain.SettleTypeEnum;
import net.misara.common.domain.TransactionStatus;
import net.misara.common.domain.TransactionTypeEnum;
import net.misara.common.domain.WithdrawTypeEnum;
import net.misara.common.model.BankAccount;
import net.misara.common.model.OrgWallet;
import net.misara.common.model.SettleOrder;
import net.misara.common.model.TransactionOrder;
import net.misara.common.model.WithdrawMoneyOrder;
import net.misara.common.util.GenerateTransactionOrderId;
import net.misara.common.util.UTCTime;
import net.misara.merchant.common.domain.WithdrawMoneyStatusEnum;
import net.misara.merchant.common.encrypt.Des3Utils;
import net.misara.merchant.common.encrypt.ShuffleKey;
import net.misara.merchant.common.utils.MisaraSign;
import net.misara.merchant.common.utils.LogBuilder;
import net.misara.merchant.controller.ResponseBody;
import net.misara.merchant.controller.withdraw.requestbody.WithdrawRequest;
import net.misara.merchant.model.OrgUser;
import net.misara.merchant.repository.SettleWhiteOrgMapper;
import net.misara.merchant.repository.WalletBankAccountMapper;
import net.misara.merchant.service.IBankAccountModule;
import net.misara.merchant.service.IIDGenerator;
import net.misara.merchant.service.INoSqlServiceModule;
import net.misara.merchant.service.IOrganisationModule;
import net.misara.merchant.service.ITransactionOrderModule;
import net.misara.merchant.service.IUserDataModule;
import net.misara.merchant.service.IWithdrawMoneyOrderModule;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class WithdrawController {
    private static final Logger logger = LoggerFactory.getLogger(WithdrawController.class);

    /**
     * Decrypts the merchant's stored secret key in getMerchantAPIKey, after Base64 decoding.
     */
    @Autowired
    private Des3Utils des3Utils;

    @Autowired
    private IOrganisationModule organisationModule;

    @Autowired
    private ITransactionOrderModule transactionOrderModule;

    @Autowired
    private IUserDataModule userDataModule;

    @Autowired
    private IWithdrawMoneyOrderModule drawMoneyOrderModule;

    /**
     * First source for the bank account, looked up by the transaction's wallet account code before
     * any fallback to the default account.
     */
    @Autowired
    private WalletBankAccountMapper walletBankAccountMapper;

    @Autowired
    private IBankAccountModule bankAccountModule;

    /**
     * Supplies the auto-increment counter from which the withdraw order id is built.
     */
    @Autowired
    private INoSqlServiceModule noSqlServiceModule;

    /**
     * Supplies settle order ids, which are separate from withdraw order ids.
     */
    @Autowired
    private IIDGenerator idGenerator;

    /**
     * Backs step 3: the transaction's organisation needs at least one row here.
     */
    @Autowired
    private SettleWhiteOrgMapper settleWhiteOrgMapper;

    /**
     * Base64.Decoder instances are documented as thread-safe, so one shared instance serves
     * concurrent requests.
     */
    private final Base64.Decoder decoder = Base64.getDecoder();

    /**
     * withdraw API called by a merchant for one of its transactions
     *
     * @param request            request json sent from remote merchant
     * @param httpServletRequest httpServletRequest
     * @return ResponseBody carrying the result code
     */
    @RequestMapping(value = "/withdraw", method = RequestMethod.POST)
    public ResponseEntity<?> withdraw(@RequestBody WithdrawRequest request, HttpServletRequest httpServletRequest) {
        // Every exit carries only a result code in this body; setMD5Data discards its argument and
        // SignKeyName returns null.
        ResponseBody response = new ResponseBody() {
            @Override
            public void setMD5Data(String md5Data) {

            }

            @Override
            public String SignKeyName() {
                return null;
            }
        };

        // 1. check request data
        if (!request.checkData()) {
            // Only this failure answers HTTP 400; every later rejection answers 200, and the
            // caller must read the code in the body.
            logger.error(LogBuilder.buildLogInfo("withdraw", "WithdrawController", "id or currency or amount in request is null",
                    "id=" + request.getId() + ", currency=" + request.getCurrency() + ", amount=" + request.getAmount()));
            response.setCode(ResCode.FAIL_CHECK_DATA);
            return new ResponseEntity<>(response, HttpStatus.BAD_REQUEST);
        }

        // 2. get transation order by id
        TransactionOrder transactionOrder = transactionOrderModule.getOrderByOrderID(request.getId());
        // The id is looked up as an order id; a missing order is reported by code, not by HTTP
        // status.
        if (null == transactionOrder) {
            logger.error(LogBuilder.buildLogInfo("withdraw", "WithdrawController", "Transaction doesn't exist",
                    "orderId is : " + request.getId()));
            response.setCode(ResCode.ORDER_NOT_EXIST);
            return new ResponseEntity<>(response, HttpStatus.OK);
        }

        // 3. orgId - must be settle white list
        int count = settleWhiteOrgMapper.countByOrgId(transactionOrder.getOrganisationId());
        // The white list is checked against the organisation stored on the transaction, not
        // against anything the caller sends.
        if (count <= 0) {
            logger.error(LogBuilder.buildLogInfo("withdraw", "WithdrawController", "orgId is not in white settle list",
                    "orderId is : " + request.getId()));
            response.setCode(ResCode.FAIL_NO_PERMISSION);
            return new ResponseEntity<>(response, HttpStatus.OK);
        }

        // 4. check currency and amount is same or not
        if (!checkWithdrawRequest(request, transactionOrder)) {
            // The currency id must match the order's, and the amount must match numerically (see
            // checkWithdrawRequest).
            logger.error(LogBuilder.buildLogInfo("withdraw", "WithdrawController", "currency or amount doesn't match",
                    "id=" + request.getId() + ", currency=" + request.getCurrency() + ", amount=" + request.getAmount()));
            response.setCode(ResCode.WITHDRAW_API_TRANSACTION_MATCH_ERROR);
            return new ResponseEntity<>(response, HttpStatus.OK);
        }

        // 5. check withdraw existed or not
        if (drawMoneyOrderModule.isWithdrawExisted(transactionOrder.getOrderId())) {
            // A transaction order may have at most one withdraw, so a repeated request for the
            // same id stops here with WITHDRAW_API_WITHDRAW_EXIST.
            logger.error(LogBuilder.buildLogInfo("withdraw", "WithdrawController", "withdraw exists",
                    "id=" + request.getId()));
            response.setCode(ResCode.WITHDRAW_API_WITHDRAW_EXIST);
            return new ResponseEntity<>(response, HttpStatus.OK);
        }

        // 6. validate user
        String userId = transactionOrder.getUserId();
        // The user is taken from the stored transaction, so a merchant can only act through the
        // user who owns the order.
        if (StringUtils.isBlank(userId)) {
            logger.error(LogBuilder.buildLogInfo("withdraw", "WithdrawController", "user is blank",
                    "orderId is : " + request.getId()));
            response.setCode(ResCode.USER_NOT_EXIST);
            return new ResponseEntity<>(response, HttpStatus.OK);
        }
        OrgUser user = userDataModule.getOrgUser(userId);
        if (null == user) {
            logger.error(LogBuilder.buildLogInfo("withdraw", "WithdrawController", "get user failed",
                    "orderId is : " + request.getId()));
            response.setCode(ResCode.WITHDRAW_MONEY_GET_USER_FAIL);
            return new ResponseEntity<>(response, HttpStatus.OK);
        }

        // 7. validate signature
        String merKey = getMerchantAPIKey(user);
        // A null key means the user is inactive or disabled, as getMerchantAPIKey returns null in
        // either case.
        if (null == merKey) {
            logger.error(LogBuilder.buildLogInfo("withdraw", "WithdrawController", "Can not find out corresponding key for the user code or user is disabled or user is not activity",
                    "merchant code is : " + userId));
            response.setCode(ResCode.APIKEY_ERROR);
            return new ResponseEntity<>(response, HttpStatus.OK);
        }
        // The expected signature is computed by MisaraSign over the request's field map with the
        // decrypted merchant key, and compared with the sent one ignoring letter case.
        if (!request.getSignature().equalsIgnoreCase(MisaraSign.sign(request.fieldsToMap(), merKey))) {
            logger.error(LogBuilder.buildLogInfo("withdraw", "WithdrawController", "Signature from request is wrong",
                    "signature is : " + request.getSignature()));
            response.setCode(ResCode.SIGNATURE_ERROR);
            return new ResponseEntity<>(response, HttpStatus.OK);
        }

        // 8. get bankAccount
        BankAccount bankAccount = getBankAccount(transactionOrder);
        // Null covers three cases: no wallet-bound account with no default account, or a default
        // account that is not approved.
        if (bankAccount == null) {
            logger.error(LogBuilder.buildLogInfo("withdraw", "WithdrawController", "bankaccount doesn't exist",
                    "orgId : " + transactionOrder.getOrganisationId()));
            response.setCode(ResCode.WITHDRAW_API_BANKACCOUNT_NOT_EXIST);
            return new ResponseEntity<>(response, HttpStatus.OK);
        }

        // 9. get Wallet
        OrgWallet wallet = organisationModule.getWalletByCode(transactionOrder.getAccountCode());
        // The wallet comes from the transaction's account code; the withdraw draws money from this
        // wallet.
        if (wallet == null) {
            logger.warn(LogBuilder.buildLogInfo("withdraw", "WithdrawController", "get wallet failed",
                    "accountCode is : " + transactionOrder.getAccountCode()));
            response.setCode(ResCode.WITHDRAW_MONEY_GET_WALLET_FAIL);
            return new ResponseEntity<>(response, HttpStatus.OK);
        }

        // The replacement happens only on the in-memory wallet, but the withdraw order and settle
        // order copy their currency from it, and the new transaction takes its currency from the
        // withdraw order, so all three carry the primary currency instead of CNY.
        if (wallet.getCurrency().equals(CurrencyType.CNY.getId())) {
            // if orgCurrency is CNY, choose the default currency
            wallet.setCurrency(organisationModule.getPrimaryCurrencyIdByUserId(userId));
        }

        // 10. wallet money check
        BigDecimal amount = transactionOrder.getAmount();
        // An order whose nonce equals the requested id is treated as related, and its amount is
        // added as is. For example, 100.00 plus a related -2.50 gives 97.50, while a related +2.50
        // gives 102.50.
        TransactionOrder transactionFeeOrRebate = transactionOrderModule.getOrderByNonce(request.getId());
        if (transactionFeeOrRebate != null) {
            amount = amount.add(transactionFeeOrRebate.getAmount());
        }
        // Only a balance strictly below the total fails. A wallet holding exactly 97.50 passes for
        // 97.50 and is left at zero by generateWalletUpdate.
        if (wallet.getAmount().compareTo(amount) == -1) {
            logger.error("WithdrawController wallet does not have sufficient money, wallet amount:[{}], request amount:[{}].",
                    wallet.getAmount(), amount);
            response.setCode(ResCode.WITHDRAW_MONEY_WALLET_INSUFFICIENT);
            return new ResponseEntity<>(response, HttpStatus.OK);
        }

        // 11. prepare and commit data
        WithdrawMoneyOrder withdrawMoneyOrder = new WithdrawMoneyOrder();
        // Must run first: the settle order, the new transaction and the wallet update all read
        // this order's id, amount or timestamps.
        generateWithdrawMoneyOrder(amount, request.getReference(), transactionOrder.getOrderId(), bankAccount, wallet, user, withdrawMoneyOrder);

        SettleOrder settleOrder = new SettleOrder();
        // Links the settle order to the withdraw order through its id and reuses the withdraw
        // order's create date.
        generateSettleOrder(amount, withdrawMoneyOrder.getOrderId(), bankAccount, withdrawMoneyOrder, wallet, user, settleOrder);

        TransactionOrder newTransactionOrder = new TransactionOrder();
        // Builds the withdrawal transaction record entirely from the withdraw order, plus the
        // wallet's account code.
        generateTranasction(withdrawMoneyOrder, wallet, newTransactionOrder);

        // Debits the in-memory wallet by the withdraw amount. It must follow
        // generateWithdrawMoneyOrder, since it reads that order's amount and modify date.
        generateWalletUpdate(withdrawMoneyOrder, wallet);

        try {
            // All three records go to one module call together with the wallet account code; how
            // they are stored is up to that module.
            drawMoneyOrderModule.addWithdrawMoneyOrder(withdrawMoneyOrder, settleOrder, newTransactionOrder, wallet.getAccountCode());
        } catch (RuntimeException e) {
            // Only the exception message is logged, and the caller receives
            // WITHDRAW_MONEY_ADD_WITHDRAWMONEY_FAIL.
            logger.error("WithdrawController, addWithdrawMoneyOrder throws exception, exception : {}", e.getMessage());
            response.setCode(ResCode.WITHDRAW_MONEY_ADD_WITHDRAWMONEY_FAIL);
            return new ResponseEntity<>(response, HttpStatus.OK);
        }

        // Success is reported by code alone; the body carries no new order id.
        response.setCode(ResCode.SUCCESS);
        return new ResponseEntity<>(response, HttpStatus.OK);
    }

    /**
     * get merchant API key
     *
     * @param user merchant user
     * @return api key, or null if the user is not active or disabled
     */
    private String getMerchantAPIKey(OrgUser user) {
        // remote merchant use the API, their account must be active and not disabled
        if (user.isActivate() && !user.isDisabled()) {
            // The stored key is Base64-decoded, 3DES-decrypted and turned into a String with the
            // platform default charset. ShuffleKey.delSalt then removes the user's salt to give
            // the plain API key.
            byte[] originByte = des3Utils.decryptMode(decoder.decode(user.getSecretKey()));
            String originStr = new String(originByte);
            return ShuffleKey.delSalt(originStr, user.getSalt());
        }
        // Returning null makes step 7 answer APIKEY_ERROR without checking the signature.
        return null;
    }

    /**
     * check WithdrawRequest
     *
     * @param request WithdrawRequest
     * @param order received transation order
     * @return true is success
     */
    private boolean checkWithdrawRequest(WithdrawRequest request,TransactionOrder order) {
        // The stored currency is mapped through CurrencyType.getEnum to its id before being
        // compared with the request's id.
        if ((request.getCurrency().equals(CurrencyType.getEnum(order.getCurrency()).getId()))) {
            // compareTo ignores scale, so 10.0 and 10.00 match, while BigDecimal.equals would
            // reject them.
            if (request.getAmount().compareTo(order.getAmount()) == 0) {
                return true;
            }
        }
        // Any currency or amount mismatch gives false, and the withdraw stops with
        // WITHDRAW_API_TRANSACTION_MATCH_ERROR.
        return false;
    }

    /**
     * get the wallet's bank account, falling back to the approved default bank account
     *
     * @param transactionOrder received transation order
     * @return bank account, or null if none is usable
     */
    private BankAccount getBankAccount(TransactionOrder transactionOrder) {
        // An account bound to the wallet is returned as found, with no status check on this path.
        BankAccount bankAccount = walletBankAccountMapper.getBankAccountByWalletId(transactionOrder.getAccountCode());
        if (bankAccount == null) {
            // The fallback is the organisation's default account for the transaction's currency
            // id.
            bankAccount = bankAccountModule.getDefaultBankAccount(transactionOrder.getOrganisationId(), CurrencyType.getEnum(transactionOrder.getCurrency()).getId());
            if (bankAccount == null) {
                // This is only logged; the null bankAccount then falls through to the final
                // return.
                logger.error("getDefaultBankAccount return null, orgId:{}, currency:{}", transactionOrder.getOrganisationId(), transactionOrder.getCurrency());
            } else if (!BankAccountStatusEnum.APPROVED.getId().equals(bankAccount.getStatus())) {
                // A default account that is not approved is rejected with null, even though it
                // exists.
                logger.error("bankAccount is not approved, id:" + bankAccount.getBankAccountId());
                return null;
            }
        }

        // Returns either a wallet-bound account, an approved default account, or null.
        return bankAccount;
    }

    /**
     * generate withdraw money order
     *
     * @param amount          amount
     * @param reference       reference
     * @param transactionId   transaction orderID
     * @param bankAccount     bankAccount
     * @param wallet          org-wallet
     * @param user            merchant user info
     * @param withdrawMoneyOrder withdrawMoneyOrder
     */
    private void generateWithdrawMoneyOrder(BigDecimal amount, String reference, String transactionId,
                                            BankAccount bankAccount, OrgWallet wallet, OrgUser user,
                                            WithdrawMoneyOrder withdrawMoneyOrder) {

        // The id comes from the NoSQL auto-increment counter, formatted by
        // GenerateTransactionOrderId. Later helpers copy this id, so it must be set first.
        withdrawMoneyOrder.setOrderId(GenerateTransactionOrderId.getTransactionOrderWallet(noSqlServiceModule.getAutoIncrementOrderID()));
        withdrawMoneyOrder.setOrgId(user.getOrganisationId());
        withdrawMoneyOrder.setTransactionId(transactionId);
        withdrawMoneyOrder.setCode(user.getCode());
        withdrawMoneyOrder.setAccountId(wallet.getAccountCode());
        withdrawMoneyOrder.setName(user.getName());
        // Read from the wallet after any CNY replacement in step 9, so this is the possibly
        // substituted currency.
        withdrawMoneyOrder.setCurrency(wallet.getCurrency());
        // This total may include the related order's amount from step 10, so it can differ from
        // the amount the request checked.
        withdrawMoneyOrder.setAmount(amount);
        // Both fees are fixed at zero; nothing is deducted from the amount.
        withdrawMoneyOrder.setTransferFee(0);
        withdrawMoneyOrder.setServiceFee(0);
        // New withdraw orders always start in the INIT state.
        withdrawMoneyOrder.setStatus(WithdrawMoneyStatusEnum.INIT.getId());

        withdrawMoneyOrder.setPayee(bankAccount.getPayee());
        withdrawMoneyOrder.setAccountName(bankAccount.getAccountName());
        withdrawMoneyOrder.setLinkmanAddress(bankAccount.getLinkmanAddress());
        withdrawMoneyOrder.setLinkmanCountry(bankAccount.getLinkmanCountry());
        withdrawMoneyOrder.setCountry(0);
        withdrawMoneyOrder.setRegisterBank(bankAccount.getRegisterBank());
        withdrawMoneyOrder.setAccountNumber(bankAccount.getAccountNumber());
        withdrawMoneyOrder.setBranchBankAddress(bankAccount.getBranchBankAddress());
        withdrawMoneyOrder.setSwiftCode(bankAccount.getSwiftCode());

        withdrawMoneyOrder.setIntermediaryBank(bankAccount.getIntermediaryBank());
        withdrawMoneyOrder.setEmail(bankAccount.getEmail());
        withdrawMoneyOrder.setTel(bankAccount.getTel());
        withdrawMoneyOrder.setPhone(bankAccount.getPhone());
        withdrawMoneyOrder.setFax(bankAccount.getFax());
        withdrawMoneyOrder.setMoreInformation(bankAccount.getMoreInformation());
        withdrawMoneyOrder.setReference(reference);
        // The ip is left null, and generateTranasction copies this null into the new transaction.
        withdrawMoneyOrder.setIp(null);
        withdrawMoneyOrder.setType(WithdrawTypeEnum.WITHDRAW.getCode());
        // A single timestamp serves as both create and modify date. The settle order, the
        // transaction and the wallet's modify date all reuse it.
        String now = UTCTime.getUTCTime();
        withdrawMoneyOrder.setCreateDate(now);
        withdrawMoneyOrder.setModifyDate(now);
    }

    /**
     * generate settle order
     *
     * @param amount                 amount
     * @param withdrawMoneyOrderId   withdrawMoneyOrderId
     * @param bankAccount            bankAccount
     * @param withdrawMoneyOrder     withdrawMoneyOrder entity
     * @param wallet                 org-wallet
     * @param user                   merchant user info
     * @param settleOrder            settleOrder to fill in
     */
    private void generateSettleOrder(BigDecimal amount,
                                     String withdrawMoneyOrderId,
                                     BankAccount bankAccount,
                                     WithdrawMoneyOrder withdrawMoneyOrder,
                                     OrgWallet wallet,
                                     OrgUser user,
                                     SettleOrder settleOrder) {

        // The tagged id generator gives the settle order its own id, independent of the withdraw
        // order id it refers to.
        settleOrder.setSettleOrderId(idGenerator.getId(OrderIdTagEnum.SETTLE));
        settleOrder.setOrderId(withdrawMoneyOrderId);
        settleOrder.setOrgId(user.getOrganisationId());
        settleOrder.setWalletName(wallet.getAccountName());
        settleOrder.setCurrency(wallet.getCurrency());
        settleOrder.setAmount(amount);
        // Settle orders start as Pending.
        settleOrder.setStatus(SettleStatusEnum.Pending.getId());
        settleOrder.setPayeeName(bankAccount.getPayee());
        settleOrder.setPayeeBankCountry(bankAccount.getCountry());
        settleOrder.setPayeeRegisterBank(bankAccount.getRegisterBank());
        settleOrder.setPayeeAccountNumber(bankAccount.getAccountNumber());
        settleOrder.setPayeeAccountName(bankAccount.getAccountName());
        settleOrder.setPayeeIntermediaryBank(bankAccount.getIntermediaryBank());
        settleOrder.setPayeeBranchBankAddress(bankAccount.getBranchBankAddress());
        settleOrder.setPayeeSwiftCode(bankAccount.getSwiftCode());
        settleOrder.setPayeeLineNumber(bankAccount.getLineNumber());
        settleOrder.setPayerCode(user.getCode());
        settleOrder.setLinkmanAddress(bankAccount.getLinkmanAddress());
        // Joins the merchant reference and the withdraw order id, for example "INV-1,W123". A null
        // reference becomes the text "null" through string concatenation.
        settleOrder.setReference(withdrawMoneyOrder.getReference() + "," + withdrawMoneyOrderId);
        settleOrder.setType(SettleTypeEnum.WITHDRAW.getCode());
        // Both dates take the withdraw order's create date, so the settle order and the withdraw
        // order share one timestamp.
        settleOrder.setCreateDate(withdrawMoneyOrder.getCreateDate());
        settleOrder.setModifyDate(withdrawMoneyOrder.getCreateDate());
    }

    /**
     * generate withdrawal transaction order
     *
     * @param withdrawMoneyOrder     withdrawMoneyOrder entity
     * @param wallet                 org-wallet
     * @param transactionOrder       transactionOrder to fill in
     */
    private void generateTranasction(WithdrawMoneyOrder withdrawMoneyOrder,
                                     OrgWallet wallet,
                                     TransactionOrder transactionOrder) {

        // The order id, nonce and customer order id (see below) all equal the withdraw order id.
        transactionOrder.setOrderId(withdrawMoneyOrder.getOrderId());
        transactionOrder.setNonce(withdrawMoneyOrder.getOrderId());
        transactionOrder.setType(TransactionTypeEnum.Withdrawals.getDesc());
        transactionOrder.setCreateDate(withdrawMoneyOrder.getCreateDate());
        transactionOrder.setAmount(withdrawMoneyOrder.getAmount());
        // Unlike the withdraw and settle orders, which hold a numeric currency id, the transaction
        // stores the currency's English description, looked up through CurrencyType.getEnum.
        transactionOrder.setCurrency(CurrencyType.getEnum(withdrawMoneyOrder.getCurrency().intValue()).getDescEng());
        // Payer and user are both the merchant user's code, copied through the withdraw order.
        transactionOrder.setPayerId(withdrawMoneyOrder.getCode());
        transactionOrder.setOrganisationId(withdrawMoneyOrder.getOrgId());
        transactionOrder.setUserId(withdrawMoneyOrder.getCode());
        // The transaction starts pending, matching the Pending settle order.
        transactionOrder.setStatus(TransactionStatus.pending);
        transactionOrder.setCustomerOrderId(withdrawMoneyOrder.getOrderId());
        transactionOrder.setIp(withdrawMoneyOrder.getIp());
        // Product name, return URL and callback URL are fixed text, and the payment method is
        // "none".
        transactionOrder.setProductName("Withdraw Money");
        transactionOrder.setAccountCode(wallet.getAccountCode());
        transactionOrder.setReturnUrl("Withdraw Money");
        transactionOrder.setCallbackUrl("Withdraw Money");
        transactionOrder.setPaymentMethod("none");
    }

    /**
     *  update Account Wallet
     *
     * @param withdrawMoneyOrder     withdrawMoneyOrder entity
     * @param wallet                 org-wallet
     */
    private void generateWalletUpdate(WithdrawMoneyOrder withdrawMoneyOrder, OrgWallet wallet) {
        // Subtracts the withdraw total: 120.00 minus 97.50 leaves 22.50. Step 10 already ensured
        // the result is not negative.
        wallet.setAmount(wallet.getAmount().subtract(withdrawMoneyOrder.getAmount()));
        // Uses the withdraw order's modify date, which equals its create date.
        wallet.setModifyDate(withdrawMoneyOrder.getModifyDate());
    }
}
