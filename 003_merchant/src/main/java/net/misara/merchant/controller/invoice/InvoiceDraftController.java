/*
 * REST endpoints under /org to read, list, create, duplicate, update and delete invoice drafts for
 * the caller's organisation. Each handler takes the caller from LoginContextHolder and checks a
 * permission first: INVOICE_VIEW for the two reads, INVOICE_OPERATE for the four writes.
 * Single-draft handlers then load the draft and, through belongsToOrg, treat a draft of another
 * organisation as missing. Handlers that create or change a draft run one of the checkWalletStatus
 * overloads before writing. Drafts keep attachments as a JSON string and dates as formatted
 * strings, and reads turn these into InvoiceAttachment lists and millisecond values. Every
 * outcome, including a caught exception, goes back as HTTP 200 with the result in the body's
 * ResCode.
 */
package net.misara.merchant.controller.invoice;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.misara.common.domain.InvoiceAttachment;
import net.misara.common.domain.InvoiceDraftVO;
import net.misara.common.domain.InvoiceQueryCondition;
import net.misara.common.domain.LoginContext;
import net.misara.common.domain.PermissionCode;
import net.misara.common.domain.ResCode;
import net.misara.common.domain.WalletStatusEnum;
import net.misara.common.model.InvoiceDraft;
import net.misara.common.model.OrgWallet;
import net.misara.common.util.LoginContextHolder;
import net.misara.common.util.PageResult;
import net.misara.common.util.UTCTime;
import net.misara.merchant.controller.DefaultResponseBody;
import net.misara.merchant.controller.invoice.request.SaveInvoiceDraftRequest;
import net.misara.merchant.controller.invoice.response.GetInvoiceDraftListResponse;
import net.misara.merchant.controller.invoice.response.GetInvoiceDraftResponse;
import net.misara.merchant.model.OrgUser;
import net.misara.merchant.repository.InvoiceDraftMapper;
import net.misara.merchant.repository.OrgWalletMapper;
import net.misara.merchant.service.IAccountModule;
import net.misara.merchant.service.INoSqlServiceModule;
import net.misara.merchant.service.IOrganisationModule;
import net.misara.merchant.service.IPermissionModule;
import net.misara.merchant.service.risk.RuleManager;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * 发票草稿
 */
@RestController
@RequestMapping("/org")
public class InvoiceDraftController {
    private static final Logger logger                  = LoggerFactory.getLogger(InvoiceDraftController.class);

    @Autowired
    private IPermissionModule   permissionModule;

    @Autowired
    private IOrganisationModule organisationModule;

    @Autowired
    private InvoiceDraftMapper  invoiceDraftMapper;

    @Autowired
    private OrgWalletMapper     orgWalletMapper;

    @Autowired
    private IAccountModule      accountModule;

    /**
     * Supplies a new draft id, scoped by organisation id, in both saveInvoiceDraft and
     * duplicateInvoiceDraft.
     */
    @Autowired
    private INoSqlServiceModule noSqlServiceModule;

    @Autowired
    private RuleManager         ruleManager;

    /**
     * Returns one draft as an InvoiceDraftVO, or a ResCode that explains why it could not.
     */
    @RequestMapping(value = "/invoice/drafts/{id}", method = RequestMethod.GET)
    public ResponseEntity<?> getInvoiceDraft(@PathVariable("id") String id) {
        GetInvoiceDraftResponse response = new GetInvoiceDraftResponse();
        LoginContext context = LoginContextHolder.getContext();

        try {
            // The permission check comes before any lookup, so a caller without INVOICE_VIEW
            // learns nothing about the id; the refusal still goes out as HTTP 200.
            if (!permissionModule.hasPermission(context.getUserId(), PermissionCode.INVOICE_VIEW)) {
                response.setCode(ResCode.FAIL_NO_PERMISSION);
                return new ResponseEntity<Object>(response, HttpStatus.OK);
            }

            InvoiceDraft invoiceDraft = invoiceDraftMapper.findOne(id);
            // A draft of another organisation gets the same INVOICE_DRAFT_NOT_EXIST code as an
            // unknown id, so a caller cannot tell the two apart.
            if (invoiceDraft == null || !belongsToOrg(invoiceDraft, context)) {
                response.setCode(ResCode.INVOICE_DRAFT_NOT_EXIST);
            } else {
                InvoiceDraftVO invoiceDraftVO = new InvoiceDraftVO();
                // copyProperties fills only properties that share a name and type; the attachments
                // and times are stored in other forms and are set by hand below.
                BeanUtils.copyProperties(invoiceDraft, invoiceDraftVO);
                // The stored value is JSON text written by saveInvoiceDraft or updateInvoiceDraft;
                // a draft made by duplicateInvoiceDraft has null here.
                invoiceDraftVO.setAttachments(JSON.parseArray(invoiceDraft.getAttachmentsJson(),
                        InvoiceAttachment.class));
                // The stored date strings are parsed with the pattern yyyy-MM-dd HH:mm:ss and
                // turned into millisecond values for the client.
                invoiceDraftVO.setCreateTime(UTCTime.getUTCMillis(invoiceDraft.getCreateDate(), "yyyy-MM-dd HH:mm:ss"));
                invoiceDraftVO.setModifyTime(UTCTime.getUTCMillis(invoiceDraft.getModifyDate(), "yyyy-MM-dd HH:mm:ss"));
                response.setDraft(invoiceDraftVO);
                response.setCode(ResCode.SUCCESS);
            }
        } catch (Exception ex) {
            // Any failure, including a malformed stored date or attachment JSON, is logged and
            // reported only as UNKNOW.
            logger.error(ex.getMessage(), ex);
            response.setCode(ResCode.UNKNOW);
        }
        return new ResponseEntity<Object>(response, HttpStatus.OK);
    }

    /**
     * queryCondition is bound from the request parameters, not from a JSON body, and carries
     * paging and filters.
     */
    @RequestMapping(value = "/invoice/drafts", method = RequestMethod.GET)
    public ResponseEntity<?> getInvoiceDraftList(InvoiceQueryCondition queryCondition) {
        GetInvoiceDraftListResponse response = new GetInvoiceDraftListResponse();
        LoginContext context = LoginContextHolder.getContext();

        try {
            if (!permissionModule.hasPermission(context.getUserId(), PermissionCode.INVOICE_VIEW)) {
                response.setCode(ResCode.FAIL_NO_PERMISSION);
                return new ResponseEntity<Object>(response, HttpStatus.OK);
            }

            // Whether the caller is an organisation admin is passed with the organisation and user
            // ids into the condition before either query uses it.
            boolean isAdmin = organisationModule.isAdmin(context.getOrganisationId(), context.getUserId());
            queryCondition.prepareQueryConditon(context.getOrganisationId(), context.getUserId(), isAdmin);
            // The count query runs only when the client sends no total or a total of 0. For
            // example, page 1 sent without totalNum triggers the count; if page 2 comes back with
            // totalNum=42, that value is reused and no count runs.
            if (queryCondition.getTotalNum() == null || queryCondition.getTotalNum() == 0) {
                queryCondition.setTotalNum(invoiceDraftMapper.countByCondition(queryCondition));
            }

            List<InvoiceDraftVO> invoiceDraftVOList = new ArrayList<InvoiceDraftVO>();
            List<InvoiceDraft> invoiceDraftList = invoiceDraftMapper.findByCondition(queryCondition);
            // A null or empty result still gives SUCCESS, with an empty page that keeps the total.
            if (CollectionUtils.isNotEmpty(invoiceDraftList)) {
                for (InvoiceDraft invoiceDraft : invoiceDraftList) {
                    InvoiceDraftVO invoiceDraftVO = new InvoiceDraftVO();
                    BeanUtils.copyProperties(invoiceDraft, invoiceDraftVO);
                    invoiceDraftVO.setAttachments(JSON.parseArray(invoiceDraft.getAttachmentsJson(),
                            InvoiceAttachment.class));
                    invoiceDraftVO.setCreateTime(UTCTime.getUTCMillis(invoiceDraft.getCreateDate(),
                            "yyyy-MM-dd HH:mm:ss"));
                    invoiceDraftVO.setModifyTime(UTCTime.getUTCMillis(invoiceDraft.getModifyDate(),
                            "yyyy-MM-dd HH:mm:ss"));
                    invoiceDraftVOList.add(invoiceDraftVO);
                }
            }

            // The page echoes the page number, page size and total from the condition, so the
            // client can send the total back on the next request.
            PageResult<InvoiceDraftVO> pageResult = new PageResult<InvoiceDraftVO>();
            pageResult.setResult(invoiceDraftVOList);
            pageResult.setCurrentPageNo(queryCondition.getPageNo());
            pageResult.setPageSize(queryCondition.getPageSize());
            pageResult.setTotalNum(queryCondition.getTotalNum());
            response.setPage(pageResult);
            response.setCode(ResCode.SUCCESS);
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            response.setCode(ResCode.UNKNOW);
        }
        return new ResponseEntity<Object>(response, HttpStatus.OK);
    }

    /**
     * Creates a new draft from the request after checking the wallet named in it.
     */
    @RequestMapping(value = "/invoice/drafts", method = RequestMethod.POST)
    public ResponseEntity<?> saveInvoiceDraft(@RequestBody SaveInvoiceDraftRequest request) {
        DefaultResponseBody response = new DefaultResponseBody();
        LoginContext context = LoginContextHolder.getContext();

        try {
            if (!permissionModule.hasPermission(context.getUserId(), PermissionCode.INVOICE_OPERATE)) {
                response.setCode(ResCode.FAIL_NO_PERMISSION);
                return new ResponseEntity<Object>(response, HttpStatus.OK);
            }

            // The wallet is looked up by its code together with the caller's user id. A null
            // result becomes WALLET_NOT_EXIST, and a disabled wallet becomes WALLET_NOT_ENABLED.
            OrgWallet wallet = orgWalletMapper.getOrgWallet(request.getWalletCode(), context.getUserId());
            ResCode code = checkWalletStatus(wallet);
            if (code != ResCode.SUCCESS) {
                response.setCode(code);
                return new ResponseEntity<Object>(response, HttpStatus.OK);
            }

            // The draft's user name and code come from the organisation's user record for the
            // logged-in user, not from the request.
            OrgUser user = organisationModule.getOrgUserByCode(context.getUserId());
            InvoiceDraft invoiceDraft = new InvoiceDraft();
            invoiceDraft.setId(noSqlServiceModule.getInvoiceID(context.getOrganisationId()));
            invoiceDraft.setOrgId(context.getOrganisationId());
            invoiceDraft.setWalletCode(request.getWalletCode());
            // Wallet name and currency are taken from the stored wallet, so the client cannot set
            // them.
            invoiceDraft.setWalletName(wallet.getAccountName());
            invoiceDraft.setCurrency(wallet.getCurrency());
            invoiceDraft.setAmount(request.getAmount());
            invoiceDraft.setUserName(user.getName());
            invoiceDraft.setUserId(user.getCode());
            invoiceDraft.setCustomerName(request.getCustomerName());
            invoiceDraft.setContactEmail(request.getContactEmail());
            invoiceDraft.setContactPhone(request.getContactPhone());
            invoiceDraft.setDescription(request.getDescription());
            invoiceDraft.setReference(request.getReference());
            // Attachments are stored as one JSON string, which the read handlers parse back into
            // InvoiceAttachment objects.
            invoiceDraft.setAttachmentsJson(JSON.toJSONString(request.getAttachments()));
            // One timestamp serves as both create and modify date, so a new draft shows the two as
            // equal.
            String time = UTCTime.getUTCTime();
            invoiceDraft.setCreateDate(time);
            invoiceDraft.setModifyDate(time);
            invoiceDraftMapper.save(invoiceDraft);
            // The generated id is returned so the client can refer to the draft straight away.
            response.setId(invoiceDraft.getId());
            response.setCode(ResCode.SUCCESS);
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            response.setCode(ResCode.UNKNOW);
        }
        return new ResponseEntity<Object>(response, HttpStatus.OK);
    }

    /**
     * Copies an existing draft of the caller's organisation under a new id.
     */
    @RequestMapping(value = "/invoice/drafts/dup/{id}", method = RequestMethod.POST)
    public ResponseEntity<?> duplicateInvoiceDraft(@PathVariable("id") String id) {
        DefaultResponseBody response = new DefaultResponseBody();
        LoginContext context = LoginContextHolder.getContext();

        try {
            if (!permissionModule.hasPermission(context.getUserId(), PermissionCode.INVOICE_OPERATE)) {
                response.setCode(ResCode.FAIL_NO_PERMISSION);
                return new ResponseEntity<Object>(response, HttpStatus.OK);
            }

            InvoiceDraft invoiceDraft = invoiceDraftMapper.findOne(id);
            if (invoiceDraft == null || !belongsToOrg(invoiceDraft, context)) {
                response.setCode(ResCode.INVOICE_DRAFT_NOT_EXIST);
                return new ResponseEntity<Object>(response, HttpStatus.OK);
            }

            String walletCode = invoiceDraft.getWalletCode();
            // A draft with a blank wallet code is copied without any wallet check. Otherwise the
            // String overload looks the wallet up through organisationModule, not orgWalletMapper.
            if (StringUtils.isNotBlank(walletCode)) {
                ResCode code = checkWalletStatus(walletCode, context.getUserId());
                if (code != ResCode.SUCCESS) {
                    response.setCode(code);
                    return new ResponseEntity<Object>(response, HttpStatus.OK);
                }
            }

            String newId = noSqlServiceModule.getInvoiceID(context.getOrganisationId());
            // The loaded object is reused. Only the id, attachments and dates change, so every
            // other field, such as amount, customer and wallet, is copied as it is and attachments
            // are not carried over.
            invoiceDraft.setId(newId);
            invoiceDraft.setAttachmentsJson(null);
            String time = UTCTime.getUTCTime();
            invoiceDraft.setCreateDate(time);
            invoiceDraft.setModifyDate(time);
            invoiceDraftMapper.save(invoiceDraft);
            response.setId(newId);
            response.setCode(ResCode.SUCCESS);
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            response.setCode(ResCode.UNKNOW);
        }
        return new ResponseEntity<Object>(response, HttpStatus.OK);
    }

    /**
     * Rewrites the draft named by request.getId(); the wallet in the request must exist and be
     * enabled, just as on create.
     */
    @RequestMapping(value = "/invoice/drafts", method = RequestMethod.PUT)
    public ResponseEntity<?> updateInvoiceDraft(@RequestBody SaveInvoiceDraftRequest request) {
        DefaultResponseBody response = new DefaultResponseBody();
        LoginContext context = LoginContextHolder.getContext();

        try {
            if (!permissionModule.hasPermission(context.getUserId(), PermissionCode.INVOICE_OPERATE)) {
                response.setCode(ResCode.FAIL_NO_PERMISSION);
                return new ResponseEntity<Object>(response, HttpStatus.OK);
            }

            InvoiceDraft oldInvoiceDraft = invoiceDraftMapper.findOne(request.getId());
            if (oldInvoiceDraft == null || !belongsToOrg(oldInvoiceDraft, context)) {
                response.setCode(ResCode.INVOICE_DRAFT_NOT_EXIST);
                return new ResponseEntity<Object>(response, HttpStatus.OK);
            }

            OrgWallet wallet = orgWalletMapper.getOrgWallet(request.getWalletCode(), context.getUserId());
            ResCode code = checkWalletStatus(wallet);
            if (code != ResCode.SUCCESS) {
                response.setCode(code);
                return new ResponseEntity<Object>(response, HttpStatus.OK);
            }

            InvoiceDraft invoiceDraft = new InvoiceDraft();
            // The new object holds only the properties the request shares with InvoiceDraft plus
            // the fields set below. Fields such as orgId and createDate are not filled here.
            BeanUtils.copyProperties(request, invoiceDraft);
            // Wallet name and currency are set only when the wallet code changes; with the same
            // wallet they stay unset on this object.
            if (!request.getWalletCode().equals(oldInvoiceDraft.getWalletCode())) {
                invoiceDraft.setWalletName(wallet.getAccountName());
                invoiceDraft.setCurrency(wallet.getCurrency());
            }
            String attachmentsJson = JSON.toJSONString(request.getAttachments());
            // The attachment JSON is compared as text with the stored string and set only when it
            // differs. The same list in the same order gives the same text and leaves the field
            // unset.
            if (!attachmentsJson.equals(oldInvoiceDraft.getAttachmentsJson())) {
                invoiceDraft.setAttachmentsJson(attachmentsJson);
            }

            // Only the modify date is stamped; the create date is not touched on update.
            invoiceDraft.setModifyDate(UTCTime.getUTCTime());
            invoiceDraftMapper.update(invoiceDraft);
            response.setCode(ResCode.SUCCESS);
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            response.setCode(ResCode.UNKNOW);
        }
        return new ResponseEntity<Object>(response, HttpStatus.OK);
    }

    /**
     * Deleting needs more than permission and organisation: the caller must also be bound to the
     * draft's wallet.
     */
    @RequestMapping(value = "/invoice/drafts/{id}", method = RequestMethod.DELETE)
    public ResponseEntity<?> deleteInvoiceDraft(@PathVariable("id") String id) {
        DefaultResponseBody response = new DefaultResponseBody();
        LoginContext context = LoginContextHolder.getContext();

        try {
            if (!permissionModule.hasPermission(context.getUserId(), PermissionCode.INVOICE_OPERATE)) {
                response.setCode(ResCode.FAIL_NO_PERMISSION);
                return new ResponseEntity<Object>(response, HttpStatus.OK);
            }

            InvoiceDraft invoiceDraft = invoiceDraftMapper.findOne(id);
            if (invoiceDraft == null || !belongsToOrg(invoiceDraft, context)) {
                response.setCode(ResCode.INVOICE_DRAFT_NOT_EXIST);
                return new ResponseEntity<Object>(response, HttpStatus.OK);
            }
            // A caller who is not bound to the draft's wallet gets FAIL_NO_PERMISSION, not a
            // not-found code.
            if (!accountModule.isUserBindToWallet(context.getUserId(), invoiceDraft.getWalletCode())) {
                response.setCode(ResCode.FAIL_NO_PERMISSION);
                return new ResponseEntity<Object>(response, HttpStatus.OK);
            }

            invoiceDraftMapper.delete(id);
            response.setCode(ResCode.SUCCESS);
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            response.setCode(ResCode.UNKNOW);
        }
        return new ResponseEntity<Object>(response, HttpStatus.OK);
    }

    // 检查钱包状态
    private ResCode checkWalletStatus(OrgWallet wallet) {
        // Yields SUCCESS, WALLET_NOT_EXIST or WALLET_NOT_ENABLED; callers put any value other than
        // SUCCESS straight into the response.
        if (wallet == null) {
            return ResCode.WALLET_NOT_EXIST;
        }
        // 判断钱包状态是否是开通状态。
        if (wallet.getDisabled() != null && !WalletStatusEnum.ENABLED.getCode().equals(wallet.getDisabled())) {
            return ResCode.WALLET_NOT_ENABLED;
        }
        // Reached when the wallet's disabled field is null or equals ENABLED's code, so a wallet
        // with no recorded status passes.
        return ResCode.SUCCESS;
    }

    private boolean belongsToOrg(InvoiceDraft invoiceDraft, LoginContext context) {
        // Objects.equals is null-safe and treats two nulls as equal, so a draft with no orgId
        // matches a context with no organisation id.
        return Objects.equals(invoiceDraft.getOrgId(), context.getOrganisationId());
    }

    // 检查钱包状态
    private ResCode checkWalletStatus(String walletCode, String userId) {
        // Same check as the wallet overload, but the wallet comes from organisationModule by code
        // and user id.
        OrgWallet wallet = organisationModule.getOrgWallet(walletCode, userId);
        return checkWalletStatus(wallet);
    }

    public static void main(String[] args) {

    }

}
