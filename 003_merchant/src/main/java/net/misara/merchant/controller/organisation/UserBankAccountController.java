/*
 * Serves the /org REST endpoints that list, create, update and delete an organisation's bank
 * accounts, and issues signed upload policies for the object storage bucket. Each write endpoint
 * takes the caller from LoginContextHolder, loads the OrgUser, checks a PermissionCode and then
 * calls IBankAccountModule. When that call succeeds, it adds a pending Tasks row through
 * addTaskForBankAccount and may email the organisation admin if that admin's NotifySetting asks
 * for merchant detail changes. Failures are sent as a ResCode inside a 200 response; only getKey,
 * and getTempKey through it, answer 401 on an exception.
 */
package net.misara.merchant.controller.organisation;

import com.aliyun.oss.OSSClient;
import com.aliyun.oss.common.utils.BinaryUtil;
import com.aliyun.oss.model.MatchMode;
import com.aliyun.oss.model.PolicyConditions;
import com.google.gson.Gson;

import io.vavr.control.Option;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.misara.common.domain.BankAccountStatusEnum;
import net.misara.common.domain.LoginContext;
import net.misara.common.domain.OperationBehavior;
import net.misara.common.domain.OperationElement;
import net.misara.common.domain.PermissionCode;
import net.misara.common.domain.PermissionLevel;
import net.misara.common.domain.ResCode;
import net.misara.common.domain.WhetherEnum;
import net.misara.common.model.BankAccount;
import net.misara.common.util.LoginContextHolder;
import net.misara.common.util.UTCTime;
import net.misara.merchant.controller.finance.responsebody.ResponseOssTokenBody;
import net.misara.merchant.controller.organisation.requestbody.CRequestAddBankAccountBody;
import net.misara.merchant.controller.organisation.responsebody.CResponseBankAccountBody;
import net.misara.merchant.controller.organisation.responsebody.CResponseDeleteBankAccountBody;
import net.misara.merchant.model.NotifySetting;
import net.misara.merchant.model.OrgUser;
import net.misara.merchant.model.Tasks;
import net.misara.merchant.repository.TasksMapper;
import net.misara.merchant.service.IBankAccountModule;
import net.misara.merchant.service.IEmailModule;
import net.misara.merchant.service.IOrganisationModule;
import net.misara.merchant.service.IPermissionModule;
import net.misara.merchant.service.IUserDataModule;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Organisation bank account controller.
 *
 */
@RestController
@RequestMapping("/org")
public class UserBankAccountController {

    @Autowired
    private IBankAccountModule bankAccountModule;

    @Autowired
    private IEmailModule mailModule;

    @Autowired
    private IUserDataModule userDataModule;

    @Autowired
    private IOrganisationModule organisationModule;

    @Autowired
    private IPermissionModule permissionModule;

    /**
     * Storage settings come from configuration: endpoint and bucket build the upload host,
     * accessId and accessKey build the OSSClient, and expireTime is the policy lifetime in
     * seconds.
     */
    @Value("${aliyun.endpoint}")
    private String endpoint;

    @Value("${aliyun.accessId}")
    private String accessId;

    @Value("${aliyun.accessKey}")
    private String accessKey;

    @Value("${aliyun.expireTime}")
    private Integer expireTime;

    @Value("${aliyun.bucket}")
    private String bucket;

    /**
     * Every generated upload policy requires object keys to start with this prefix, and the client
     * receives it as "dir".
     */
    @Value("${aliyun.dir.withdrawalsmoney}")
    private String dir;
    
    /**
     * Used only by addTaskForBankAccount to insert one task row after each successful add, update
     * or delete.
     */
    @Autowired
    private TasksMapper tasksMapper;

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Either query parameter may be omitted, in which case null is passed to the module for that
     * filter.
     */
    @RequestMapping(value = "/bankaccounts", method = RequestMethod.GET)
    public ResponseEntity<?> getUserBankAccounts(@RequestParam(value = "bankAccountId", required = false) Integer bankId,
            @RequestParam(value = "currency", required = false) Integer currency) {
        LoginContext context = LoginContextHolder.getContext();

        // The Option chain becomes empty if the user id, the OrgUser, its role id or the
        // PermissionLevel for that role is null, or if the level is SALES. In any of those cases
        // the caller gets the limited-permission map instead of the list.
        if (Option.of(context.getUserId()).flatMap(it -> Option.of(userDataModule.getOrgUser(it)))
                .flatMap(it -> Option.of(it.getRoleId())).flatMap(it -> Option.of(PermissionLevel.getEnum(it)))
                .filter(it -> !it.equals(PermissionLevel.SALES)).isEmpty()) {
            return ResponseEntity.ok(ResCode.generateMap(ResCode.PERMISSION_USER_LIMITED).toJavaMap());
        }
        
        int orgId = context.getOrganisationId();

        CResponseBankAccountBody response = new CResponseBankAccountBody();

        // The last argument is WhetherEnum.NO's id, the same value addBankAccount stores in isDel.
        // Number and name filters are null here, so only organisation, id and currency narrow the
        // result.
        List<BankAccount> bankAccountList = bankAccountModule.getUserBankAccounts(orgId, bankId, currency, null, null,
                WhetherEnum.NO.getId());
        // A null list is treated as a failure, but an empty list is returned as a normal, empty
        // result.
        if (bankAccountList == null) {
            response.setCode(ResCode.BANK_ACCOUNT_LIST_FAIL);
        } else {
            response.setBankAccountList(bankAccountList);
        }

        return new ResponseEntity(response, HttpStatus.OK);
    }

    @RequestMapping(value = "/bankaccounts/{id}", method = RequestMethod.PUT)
    public ResponseEntity<?> updateBankAccountEx(@PathVariable("id") String id,
            @RequestBody CRequestAddBankAccountBody request) {

        CResponseBankAccountBody response = new CResponseBankAccountBody();
        LoginContext context = LoginContextHolder.getContext();
        int orgId = context.getOrganisationId();
        context.getEmail();
        String userId = context.getUserId();
        // A non-numeric path id makes parseInt throw NumberFormatException before any user or
        // account lookup.
        Integer bankAccountId = Integer.parseInt(id);

        OrgUser user = userDataModule.getOrgUser(userId);
        if (user == null) {
            logger.error("updateBankAccount get user failed.");
            response.setCode(ResCode.BANK_ACCOUNT_GET_USER_FAIL);
            return new ResponseEntity(response, HttpStatus.OK);
        }

        // Updating needs BANK_OPERATE, the same code that deleting needs, while creating needs
        // BANK_CREATE.
        if (!permissionModule.hasPermission(user, PermissionCode.BANK_OPERATE)) {
            logger.error("updateBankAccount check permission fail.");
            response.setCode(ResCode.BANK_ACCOUNT_GET_NO_PERMISSION);
            return new ResponseEntity(response, HttpStatus.OK);
        }

        // check the bankaccountid exist or not
        List<BankAccount> bankAccounts = bankAccountModule.getUserBankAccounts(orgId, bankAccountId, null, null, null,
                WhetherEnum.NO.getId());

        // The account is looked up by id inside the caller's organisation, so an id from another
        // organisation finds nothing and takes the parameter-error branch.
        BankAccount bankAccount;
        if (bankAccounts != null && !bankAccounts.isEmpty()) {
            bankAccount = bankAccounts.get(0);
            logger.info("query bankaccount from db : [{}]", bankAccount.toString());
        } else {
            logger.error("addBankAccount parameters are wrong!");
            response.setCode(ResCode.BANK_ACCOUNT_PARAMETER_ERROER);
            return new ResponseEntity(response, HttpStatus.OK);
        }

        // check update same bankaccount
        List<BankAccount> existBankAccounts = bankAccountModule.getUserBankAccounts(orgId, null, null,
                request.getAccountNumber(), request.getAccountName(), WhetherEnum.NO.getId());
        // A duplicate is an account with the same number and name in this organisation. Only the
        // first match is compared, and a match with the edited account's own id is allowed, so
        // saving an account unchanged passes.
        if (existBankAccounts != null && !existBankAccounts.isEmpty()
                && !(existBankAccounts.get(0).getBankAccountId().equals(bankAccountId))) {
            logger.error("addBankAccount exist!");
            response.setCode(ResCode.BANK_ACCOUNT_EXIST);
            return new ResponseEntity(response, HttpStatus.OK);
        }

        // The stored record's isDel flag is compared with WhetherEnum.YES, and a match ends the
        // request with BANK_ACCOUNT_EXIST.
        if (bankAccount.getIsDel() == WhetherEnum.YES.getId()) {
            logger.error("BankAccount has been deleted!");
            response.setCode(ResCode.BANK_ACCOUNT_EXIST);
            return new ResponseEntity(response, HttpStatus.OK);
        }

        // The organisation's default for the requested currency is cleared only when the request
        // sets isDefault to 1 and the stored flag differs. For example, stored 0 and requested 1
        // clears it, while stored 1 and requested 1 keeps it, so re-saving the current default
        // does not unset it.
        if (request.getIsDefault() != null && request.getIsDefault().equals(1)
                && !bankAccount.getDefaultEnable().equals(request.getIsDefault())) {
            bankAccountModule.clearDefaultBankAccount(orgId, request.getCurrency());
        }

        // Only currency, register bank, name, number, default flag, modify date and the files
        // string are copied onto the loaded record. Other request fields such as payee or swift
        // code are not applied on update.
        bankAccount.setCurrency(request.getCurrency());
        bankAccount.setRegisterBank(request.getRegisterBank());
        bankAccount.setAccountName(request.getAccountName());
        bankAccount.setAccountNumber(request.getAccountNumber());
        bankAccount.setDefaultEnable(request.getIsDefault());
        String now = UTCTime.getUTCTime();
        bankAccount.setModifyDate(now);

        Gson gBankaccounts = new Gson();
        // Gson turns a null files list into the text "null", so filesStr is always set, even when
        // no files were sent.
        String filses = gBankaccounts.toJson(request.getFiles());
        bankAccount.setFilesStr(filses);

        try {
            // The catch around this block also covers the task insert, the admin lookup and the
            // email. A RuntimeException from any of them turns the response into
            // BANK_ACCOUNT_UPDATE_FAIL, even after updateBankAccount returned true.
            if (bankAccountModule.updateBankAccount(bankAccount)) {
                List<BankAccount> accountList = new ArrayList<>();
                // The files list is attached only to the object echoed back in the response, next
                // to filesStr.
                if (request.getFiles() != null)
                	bankAccount.setFiles(request.getFiles());
                accountList.add(bankAccount);
                response.setBankAccountList(accountList);

                this.addTaskForBankAccount(bankAccount.getBankAccountId(), orgId);

                // The admin id comes from the caller's organisation id, and an email is sent only
                // when the admin exists and has merchant detail change notifications turned on.
                String userAdminCode = organisationModule.getOrgAdminIDById(orgId);

                OrgUser orgAdminUser = userDataModule.getOrgUser(userAdminCode);

                if (orgAdminUser != null) {
                    NotifySetting setting = userDataModule.getNotify(userAdminCode);
                    if (setting != null && setting.isMerchantDetailChange()) {
                        // The notify email names the account as name and number joined by a comma,
                        // with the editing user's email as the actor.
                        mailModule.sendNotifyEmail(orgAdminUser.getEmail(), OperationElement.BANK,
                                bankAccount.getAccountName() + "," + bankAccount.getAccountNumber(),
                                OperationBehavior.CHANGED, user.getEmail());
                    }
                }
            } else {
                response.setCode(ResCode.BANK_ACCOUNT_UPDATE_FAIL);
            }

        } catch (RuntimeException e) {
            logger.error("updateBankAccount throws exception. Exception : {}", e.getMessage());
            response.setCode(ResCode.BANK_ACCOUNT_UPDATE_FAIL);
        }

        return new ResponseEntity(response, HttpStatus.OK);
    }

    /**
     * Add User Bank Account.
     *
     * @param request CRequestAddBankAccountBody.
     * @return ResponseEntity T
     */
    @RequestMapping(value = "/bankaccounts", method = RequestMethod.POST)
    public ResponseEntity<?> addBankAccount(@RequestBody CRequestAddBankAccountBody request) {
        CResponseBankAccountBody response = new CResponseBankAccountBody();

        LoginContext context = LoginContextHolder.getContext();
        int orgId = context.getOrganisationId();
        String userId = context.getUserId();
        context.getEmail();
        // checkData runs before any user or permission lookup, so a malformed body never reaches
        // the database. This branch then falls through to the shared return at the end.
        if (!request.checkData()) {
            logger.error("addBankAccount parameters are wrong!");
            response.setCode(ResCode.BANK_ACCOUNT_PARAMETER_ERROER);
        } else {

            OrgUser user = userDataModule.getOrgUser(userId);
            if (user == null) {
                logger.error("updateBankAccount get user failed.");
                response.setCode(ResCode.BANK_ACCOUNT_GET_USER_FAIL);
                return new ResponseEntity(response, HttpStatus.OK);
            }

            if (!permissionModule.hasPermission(user, PermissionCode.BANK_CREATE)) {
                logger.error("updateBankAccount check permission fail.");
                response.setCode(ResCode.BANK_ACCOUNT_GET_NO_PERMISSION);
                return new ResponseEntity(response, HttpStatus.OK);
            }

            // The duplicate rule matches the update path: any account in this organisation with
            // the same number and name blocks creation.
            List<BankAccount> bankAccountList = bankAccountModule.getUserBankAccounts(orgId, null, null,
                    request.getAccountNumber(), request.getAccountName(), WhetherEnum.NO.getId());

            if (bankAccountList != null && bankAccountList.size() > 0) {
                // The log labels its second value accountNumber, but the value passed is the
                // account name.
                logger.error("addBankAccount but account is already exist. registerBank[{}], accountNumber[{}],currency[{}]",
                        request.getRegisterBank(), request.getAccountName(), request.getCurrency());
                response.setCode(ResCode.BANK_ACCOUNT_EXIST);
            } else {

                // A new default account first clears the existing default for the same currency. A
                // request without isDefault, or with any value other than 1, leaves the current
                // default in place.
                if (request.getIsDefault() != null && request.getIsDefault().equals(1)) {
                    bankAccountModule.clearDefaultBankAccount(orgId, request.getCurrency());
                }

                BankAccount bankAccount = new BankAccount();
                bankAccount.setOrgId(orgId);
                bankAccount.setCurrency(request.getCurrency());
                bankAccount.setRegisterBank(request.getRegisterBank());
                bankAccount.setLinkmanAddress(request.getLinkmanAddress());
                bankAccount.setLinkmanCountry(request.getLinkmanCountry());
                bankAccount.setBankBranch(request.getBankBranch());
                bankAccount.setAccountName(request.getAccountName());
                bankAccount.setPayee(request.getPayee());
                bankAccount.setAccountNumber(request.getAccountNumber());
                bankAccount.setDefaultEnable(request.getIsDefault());
                bankAccount.setCountry(request.getCountry());
                bankAccount.setSwiftCode(request.getSwiftCode());
                bankAccount.setBranchBankAddress(request.getBranchBankAddress());
                bankAccount.setIntermediaryBank(request.getIntermediaryBank());
                bankAccount.setEmail(request.getEmail());
                bankAccount.setTel(request.getTel());
                bankAccount.setPhone(request.getPhone());
                bankAccount.setFax(request.getFax());
                // Each new account starts PENDING with an empty reason and isDel set to NO, and
                // its create and modify dates share one UTC timestamp.
                bankAccount.setReason("");
                bankAccount.setStatus(BankAccountStatusEnum.PENDING.getId());
                bankAccount.setLineNumber(request.getLineNumber());
                bankAccount.setMoreInformation(request.getMoreInformation());
                bankAccount.setIsDel(WhetherEnum.NO.getId());
                String now = UTCTime.getUTCTime();
                bankAccount.setCreateDate(now);
                bankAccount.setModifyDate(now);

                Gson gBankaccounts = new Gson();
                String filses = gBankaccounts.toJson(request.getFiles());
                bankAccount.setFilesStr(filses);

                try {
                    if (bankAccountModule.addBankAccount(bankAccount)) {
                        List<BankAccount> accountList = new ArrayList<>();
                        if (request.getFiles() != null)
                        	bankAccount.setFiles(request.getFiles());
                        accountList.add(bankAccount);
                        response.setBankAccountList(accountList);

                        // The task and the email use whatever id and number the account object
                        // holds after addBankAccount returns true.
                        this.addTaskForBankAccount(bankAccount.getBankAccountId(), orgId);

                        String userAdminCode = organisationModule.getOrgAdminIDById(orgId);

                        OrgUser orgAdminUser = userDataModule.getOrgUser(userAdminCode);

                        if (orgAdminUser != null) {
                            NotifySetting setting = userDataModule.getNotify(userAdminCode);
                            if (setting != null && setting.isMerchantDetailChange()) {
                                mailModule.sendAddBankAccountEmail(orgAdminUser.getEmail(), bankAccount.getAccountNumber());
                            }
                        }

                    } else {
                        response.setCode(ResCode.BANK_ACCOUNT_ADD_FAIL);
                    }
                } catch (RuntimeException e) {
                    logger.error("addBankAccount throws exception. Exception : {}", e.getMessage());
                    response.setCode(ResCode.BANK_ACCOUNT_ADD_FAIL);
                }

            }

        }

        return new ResponseEntity(response, HttpStatus.OK);
    }

    @RequestMapping(value = "/bankaccounts/{bankAccountId}", method = RequestMethod.DELETE)
    public ResponseEntity<?> deleteBankAccount(@PathVariable("bankAccountId") Integer bankAccountId) {
        LoginContext context = LoginContextHolder.getContext();
        int orgId = context.getOrganisationId();
        String userId = context.getUserId();

        CResponseDeleteBankAccountBody response = new CResponseDeleteBankAccountBody();

        OrgUser user = userDataModule.getOrgUser(userId);
        if (user == null) {
            logger.error("updateBankAccount get user failed.");
            response.setCode(ResCode.BANK_ACCOUNT_GET_USER_FAIL);
            return new ResponseEntity(response, HttpStatus.OK);
        }
        // Deleting uses BANK_OPERATE, the same permission as updating.
        if (!permissionModule.hasPermission(user, PermissionCode.BANK_OPERATE)) {
            logger.error("updateBankAccount check permission fail.");
            response.setCode(ResCode.BANK_ACCOUNT_GET_NO_PERMISSION);
            return new ResponseEntity(response, HttpStatus.OK);
        }

        // This path has no try/catch, so any exception from the module, the task insert or the
        // email leaves the method instead of becoming a ResCode.
        if (bankAccountModule.deleteBankAccount(orgId, bankAccountId)) {
            response.setCode(ResCode.SUCCESS);
            this.addTaskForBankAccount(bankAccountId, orgId);
            // The caller's OrgUser is loaded again here, and its organisation id, not the
            // context's orgId, is used to find the admin.
            OrgUser orgUser = userDataModule.getOrgUser(context.getUserId());

            // The account is read by id after the delete call so that its number can be used in
            // the email.
            BankAccount bankAccount = bankAccountModule.getBankAccount(bankAccountId);

            String adminID = organisationModule.getOrgAdminIDById(orgUser.getOrganisationId());

            OrgUser orgAdminUser = userDataModule.getOrgUser(adminID);

            // The notify setting is loaded before the admin null check. The email goes out only
            // when the admin exists and merchant detail notifications are on.
            NotifySetting setting = userDataModule.getNotify(adminID);
            if (orgAdminUser != null && setting != null && setting.isMerchantDetailChange()) {
                mailModule.sendDelBankAccountEmail(orgAdminUser.getEmail(), bankAccount.getAccountNumber());
            }

        } else {
            response.setCode(ResCode.BANK_ACCOUNT_DELETE_FAIL);
        }
        return new ResponseEntity(response, HttpStatus.OK);
    }

    /**
     * get oss key function.
     */
    @RequestMapping(value = "/bankaccounts/osskey", method = RequestMethod.GET)
    public ResponseEntity<?> getKey() {

        ResponseOssTokenBody responseBody = new ResponseOssTokenBody();
        String host = "https://" + bucket + "." + endpoint;

        // A new OSSClient is created on every call from the configured credentials. It is used
        // only to build and sign the policy locally.
        OSSClient client = new OSSClient(endpoint, accessId, accessKey);
        try {
            // Expiry is now in UTC milliseconds plus expireTime seconds times 1000. For example,
            // expireTime 30 adds 30000 ms, and "expire" is later sent as that instant in whole
            // epoch seconds.
            long expireEndTime = UTCTime.getUTCMillis() + expireTime * 1000;
            Date expiration = new Date(expireEndTime);
            PolicyConditions policyConds = new PolicyConditions();
            // Uploads are allowed from 0 to 1048576000 bytes, which is 1000 MiB, and their keys
            // must begin with dir.
            policyConds.addConditionItem(PolicyConditions.COND_CONTENT_LENGTH_RANGE, 0, 1048576000);
            policyConds.addConditionItem(MatchMode.StartWith, PolicyConditions.COND_KEY, dir);

            // The policy JSON is sent Base64-encoded, while the signature is calculated over the
            // raw policy string.
            String postPolicy = client.generatePostPolicy(expiration, policyConds);
            byte[] binaryData = postPolicy.getBytes("utf-8");

            String encodedPolicy = BinaryUtil.toBase64String(binaryData);
            String postSignature = client.calculatePostSignature(postPolicy);

            // respMap holds the same six values as the response body but is never returned.
            Map<String, String> respMap = new LinkedHashMap<String, String>();
            respMap.put("accessid", accessId);
            respMap.put("policy", encodedPolicy);
            respMap.put("signature", postSignature);
            respMap.put("dir", dir);
            respMap.put("host", host);
            respMap.put("expire", String.valueOf(expireEndTime / 1000));

            responseBody.setCode(ResCode.SUCCESS);
            responseBody.setAccessid(accessId);
            responseBody.setPolicy(encodedPolicy);
            responseBody.setSignature(postSignature);
            responseBody.setDir(dir);
            responseBody.setHost(host);
            responseBody.setExpire(String.valueOf(expireEndTime / 1000));
            return new ResponseEntity(responseBody, HttpStatus.OK);
        } catch (Exception e) {
            logger.error("getKey throw exception. Exception : [{}]", e.getMessage());
            return new ResponseEntity(responseBody, HttpStatus.UNAUTHORIZED);
        }

    }

    /**
     * Served at /org/temp_osskey rather than under /bankaccounts, but it returns exactly what
     * getKey returns, failures included.
     */
    @RequestMapping(value = "/temp_osskey", method = RequestMethod.GET)
    public ResponseEntity<?> getTempKey() {
        return getKey();
    }

    /**
     * Called after each successful add, update or delete, so every change to an account queues one
     * PENDING task of type 5 with source MERCHANT.
     */
    private void addTaskForBankAccount(Integer bankAccountId, Integer orgId) {
        Tasks tasks = new Tasks();
        tasks.setTaskType(5);
        tasks.setSource("MERCHANT");
        tasks.setVersion(null);
        tasks.setStatus("PENDING");
        tasks.setDescription("bank_account task");
        // Both ids are concatenated as JSON strings. For example, account 12 in organisation 3
        // gives {"bank_account_id":"12","organisation_id":"3"}, and a null id would become the
        // quoted text "null".
        tasks.setParameter("{\"bank_account_id\":\"" + bankAccountId + "\",\"organisation_id\":\"" + orgId + "\"}");
        String time = UTCTime.getUTCTime();
        tasks.setCreated(time);
        tasks.setUpdated(time);
        tasksMapper.saveOne(tasks);
    }

}
