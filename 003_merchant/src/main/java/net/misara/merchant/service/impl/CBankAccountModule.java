/*
 * Manages an organisation's bank accounts through BankAccountMapper and, when one is added,
 * records a NEW_BANK_ACCOUNT task through TaskService within the same call. Methods run under the
 * class's read-only SUPPORTS setting unless they declare their own transaction; add and update run
 * REQUIRED and turn every failure into a RuntimeException so the transaction rolls back. Listing
 * decodes each account's JSON files string into its files list. Several other methods return false
 * or null on failure instead of throwing.
 */
package net.misara.merchant.service.impl;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.misara.common.model.BankAccount;
import net.misara.merchant.common.domain.TaskParamName;
import net.misara.merchant.common.domain.TaskTypeCode;
import net.misara.merchant.common.utils.TxnContextHolder;
import net.misara.merchant.common.utils.UTCTime;
import net.misara.merchant.model.TxnContext;
import net.misara.merchant.repository.BankAccountMapper;
import net.misara.merchant.service.IBankAccountModule;
import net.misara.merchant.service.TaskService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.client.RestTemplate;

/**
 * Without a method-level override, a call joins a caller's transaction if one exists and otherwise
 * runs without one, marked read-only.
 */
@Service
@Transactional(propagation = Propagation.SUPPORTS, readOnly = true)
public class CBankAccountModule implements IBankAccountModule {

    @Autowired
    private BankAccountMapper bankAccountMapper;

    @Autowired
    private TaskService taskService;

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * <p>
     * Side effects of changing a bank account: when a new bank account is given,
     * a NEW_BANK_ACCOUNT task is created with its details.
     * </p>
     *
     * @param curEntity current <b>Db retrieved</b> entity.
     * @param newEntity new <b>Client side transferred</b> entity.
     * @param updates   fields that have been changed. key: field name, value: new value.
     * @throws Exception when creating the task fails.
     */
    private void sideEffects(Object curEntity, Object newEntity, Map<String, Object> updates) throws Exception {
        // Requires a context whose login context is set, since the task's user id comes from it.
        final TxnContext txnCtx = TxnContextHolder.getContext();
        final BankAccount curBankAcct = (BankAccount) curEntity;
        final BankAccount newBankAcct = (BankAccount) newEntity;
        // A null new entity creates no task.
        if (newBankAcct != null) {
            final Map<TaskParamName, Object> taskParams = new HashMap<>();
            taskParams.put(TaskParamName.USER_ID, txnCtx.getLoginContext().getUserId());
            taskParams.put(TaskParamName.ORG_ID, newBankAcct.getOrgId());
            taskParams.put(TaskParamName.BANK_ACCOUNT_NAME, newBankAcct.getAccountName());
            taskParams.put(TaskParamName.BANK_ACCOUNT_NUMBER, newBankAcct.getAccountNumber());
            taskParams.put(TaskParamName.BANK_NAME, newBankAcct.getRegisterBank());
            taskParams.put(TaskParamName.BANK_ACCOUNT_CURRENCY, newBankAcct.getCurrency());

            // Runs before the insert in addBankAccount, so a failing task creation stops the
            // account from being inserted.
            taskService.createByParams(txnCtx, TaskTypeCode.NEW_BANK_ACCOUNT, taskParams);
        }
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRED, readOnly = false, rollbackFor = RuntimeException.class)
    public boolean addBankAccount(BankAccount bankAccount) {

        try {

            sideEffects(null, bankAccount, null);

            // True only when exactly one row is inserted; 0 rows returns false with no rollback,
            // since no exception is thrown.
            return bankAccountMapper.insert(bankAccount) == 1;

        } catch (Exception e) {

            logger.error("addBankAccount throws exception. Exception : {}", e.getMessage());
            // Wrapping as RuntimeException matches rollbackFor, so checked exceptions from
            // sideEffects also roll the transaction back; only the message is logged and the
            // original cause is not attached.
            throw new RuntimeException("Add account throws Exception.");
        }
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRED, readOnly = false, rollbackFor = RuntimeException.class)
    public boolean updateBankAccount(BankAccount bankAccount) {

        try {

            // Any positive row count is success; an update matching no row returns false.
            return bankAccountMapper.update(bankAccount) > 0;
        } catch (Exception e) {

            logger.error("updateBankAccount throws exception. Exception : {}", e.getMessage());
            throw new RuntimeException("Update account throws Exception.");
        }
    }

    @Override
    public BankAccount getBankAccount(Integer bankAccountId) {
        return bankAccountMapper.getBank(bankAccountId);
    }

    @Override
    public List<BankAccount> getBankAccountByAccountAndOrgId(String bankAccount, Integer orgId) {
        return bankAccountMapper.getBankByAccountAndOrgId(bankAccount, orgId);
    }

    @Override
    public List<BankAccount> getUserBankAccounts(Integer orgId, Integer bankAccountId, Integer currency,
                                                 String accountNumber,
                                                 String accountName,
                                                 Integer isDel) {

        try {

            // A null isDel filter defaults to 0 before querying.
            if (isDel == null) {
                isDel = 0;
            }

            List<BankAccount> bankAccounts = bankAccountMapper.getUserBankAccounts(orgId, bankAccountId, currency, accountNumber, accountName, isDel);
            if (bankAccounts != null) {
                // Entries with a non-empty filesStr get it decoded as a JSON array of
                // BankAccount.File, e.g. "[]" gives an empty list; invalid JSON throws, and the
                // catch below then returns null for the whole list.
                bankAccounts.forEach(o -> {
                    if (o.getFilesStr() != null && !o.getFilesStr().isEmpty()) {
                        Gson gBankaccounts = new Gson();
                        o.setFiles(gBankaccounts.fromJson(o.getFilesStr(), new TypeToken<List<BankAccount.File>>() {
                        }.getType()));
                    }
                    // filesStr is blanked on every entry, decoded or not, so callers see only the
                    // files list.
                    o.setFilesStr("");
                });
            }

            return bankAccounts;
        } catch (Exception e) {
            logger.error("getUserBankAccounts throws exception. Exception : {}", e.getMessage());
            // null means the query or a decode failed; otherwise the mapper's own result is
            // returned.
            return null;
        }
    }

    @Override
    public boolean deleteBankAccount(Integer orgId, Integer bankAccountId) {
        try {
            // True when at least one row was deleted; failures return false.
            return bankAccountMapper.delete(orgId, bankAccountId) > 0;
        } catch (Exception e) {

            logger.error("deleteBankAccount throws exception. Exception : {}", e.getMessage());
            return false;
        }
    }

    @Override
    public BankAccount getDefaultBankAccount(Integer orgId, Integer currency) {

        try {
            return bankAccountMapper.getDefaultBank(orgId, currency);
        } catch (Exception ex) {

            logger.error("getDefaultBankAccount throws exception. Exception : {}", ex.getMessage());
            return null;
        }
    }

    @Override
    public boolean clearDefaultBankAccount(Integer orgId, Integer currency) {

        try {
            // Any row count of 0 or more is success, so clearing an organisation with no default
            // account still returns true; the current UTC time is passed along to the mapper.
            return bankAccountMapper.clearDefaultBankAccount(orgId, currency, UTCTime.getUTCTime()) >= 0;
        } catch (Exception ex) {

            logger.error("clearDefaultBankAccount throws exception. Exception : " + ex.getMessage(), ex);
            return false;
        }
    }


    @Override
    @Transactional
    public Integer updateBankAccountVerifyStatusByOrder(String orderId, Integer verifyStatus) {
        return bankAccountMapper.updateBankAccountVerifyStatusByOrder(orderId, verifyStatus);
    }

    @Override
    public boolean updateByCondition(BankAccount bankAccount) {
        try {
            // Success needs at least one updated row; exceptions are logged with their stack trace
            // and give false.
            return bankAccountMapper.updateByCondition(bankAccount) >= 1;
        } catch (Exception ex) {
            logger.error("updateByCondition throws exception. Exception : " + ex.getMessage(), ex);
            return false;
        }
    }

    /**
     * Standalone entry point that posts a sample JSON payment request with a browser user-agent
     * header through RestTemplate and prints the response status and body; it uses none of the
     * service's beans.
     */
    public static void main(String[] args) {

        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.setContentType(MediaType.APPLICATION_JSON);
        httpHeaders.add("user-agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/54.0.2840.99 Safari/537.36");

        Map<String, Object> params = new HashMap<>();
        params.put("amount", "1.00");
        params.put("callback_url", "http://yourwebsite.com/notify");
        params.put("return_url", "http://pay.misara.example/confirmation");
        params.put("ip", "127.0.0.1");
        params.put("merchant_reference", "sampletest123");
        params.put("payment_method", "wechat");
        params.put("product_name", "test");
        params.put("signature", "cfcc0cce16a723c67be69c51099e84d91d4ab51594e701782213dda8cffcd69b");
        params.put("user_id", "U000000013");
        params.put("version", "2.0");
        params.put("wallet_id", "W000000023");
        params.put("present_qr", "1");
        params.put("is_spotpay", "1");

        HttpEntity<?> request = new HttpEntity<>(params, httpHeaders);

        RestTemplate rt = new RestTemplate();
        ResponseEntity<String> rv = rt.postForEntity("https://api.misara.example/v2/transaction", request, String.class);
        System.out.println(rv.getStatusCode() + ", " + rv.getBody());
    }
}
