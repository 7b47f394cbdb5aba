/*
 * Serves the merchant onboarding HTTP endpoints: uploading a file to Aliyun OSS, saving trial-step
 * onboarding data, saving full application data, reading back the current onboarding state and
 * reporting a transaction total. Each handler that takes a body calls checkData() on it first and,
 * on failure, returns the body's error code. Every outcome, success or failure, is sent as HTTP
 * 200, with the result carried in the ResCode of the body. The trial and read handlers share the
 * per-organisation OrgOnBoard record, found by the organisation id from LoginContextHolder: the
 * trial save writes its nested objects as JSON strings, and the read handler parses them back into
 * the same types.
 */
package net.misara.merchant.controller.onboard;

import com.aliyun.oss.OSSClient;
import com.aliyun.oss.model.ObjectMetadata;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.List;

import net.misara.common.domain.LoginContext;
import net.misara.common.domain.ResCode;
import net.misara.common.exception.BadRequestException;
import net.misara.common.exception.NotFoundException;
import net.misara.common.util.LoginContextHolder;
import net.misara.merchant.common.domain.VerificationStatusType;
import net.misara.merchant.controller.ResponseBody;
import net.misara.merchant.controller.onboard.requestbody.CRequestAppOnboard;
import net.misara.merchant.controller.onboard.requestbody.CRequestFullBody;
import net.misara.merchant.controller.onboard.requestbody.CRequestTrialBody;
import net.misara.merchant.controller.onboard.responsebody.CResponseOnBoardData;
import net.misara.merchant.controller.onboard.responsebody.CResponseTotalAmount;
import net.misara.merchant.model.OrgOnBoard;
import net.misara.merchant.model.Organisation;
import net.misara.merchant.service.INoSqlServiceModule;
import net.misara.merchant.service.IOrganisationModule;
import net.misara.merchant.service.IUserDataModule;
import net.misara.merchant.service.OrganisationService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
public class OnBoardController {

    @Autowired
    private IUserDataModule userDataModule;

    @Autowired
    private IOrganisationModule organisationModule;

    @Autowired
    private INoSqlServiceModule noSqlServiceModule;

    @Autowired
    private OrganisationService organisationService;
    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Value("${aliyun.endpoint}")
    private String endpoint;// 阿里云API的外网域名

    /**
     * The id and key come from configuration and are passed to each new OSSClient that
     * handleFileUpload creates.
     */
    @Value("${aliyun.accessId}")
    private String accessId; // 阿里云API的密钥Access Key ID

    @Value("${aliyun.accessKey}")
    private String accessKey; // 阿里云API的密钥Access Key Secret

    @Value("${aliyun.bucket}")
    private String bucket; // 阿里云API的bucket名称

    @Value("${aliyun.dir}")
    private String dir; // 阿里云API的文件夹名称

    @Value("${aliyun.expireTime}")
    private Integer expireTime;

    /**
     * Stores the uploaded file in the configured bucket under the client-supplied original
     * filename, so a second upload with the same name goes to the same object key. An empty file,
     * or any exception from the client or the stream, yields ResCode.FAIL rather than an error
     * status.
     */
    @RequestMapping(value = "/uploadfile", method = RequestMethod.POST)
    public ResponseEntity<?> handleFileUpload(@RequestParam("file") MultipartFile file) {
        ResponseBody response = new ResponseBody();
        if (!file.isEmpty()) {
            try {
                // A new client is made for each request, and the finally block shuts it down even
                // when putObject throws.
                OSSClient client = new OSSClient(endpoint, accessId, accessKey);
                try (InputStream in = file.getInputStream()) {
                    ObjectMetadata meta = new ObjectMetadata();
                    // Every object is labelled image/png whatever was uploaded, and its content
                    // length is taken from the multipart file size.
                    meta.setContentType("image/png");
                    meta.setContentLength(file.getSize());
                    client.putObject(bucket, file.getOriginalFilename(), in, meta);
                } finally {
                    client.shutdown();
                }
                response.setCode(ResCode.SUCCESS);
                return new ResponseEntity(response, HttpStatus.OK);
            } catch (Exception e) {
                response.setCode(ResCode.FAIL);
                return new ResponseEntity(response, HttpStatus.OK);
            }
        } else {
            response.setCode(ResCode.FAIL);
            return new ResponseEntity(response, HttpStatus.OK);
        }
    }

    /**
     * Saves the trial-step details for the caller's organisation, creating its onboarding record
     * on first use, and moves the record to the TRIL step. Repeat submissions are accepted while
     * the record is still at TRIL or NONE, and each overwrites the stored fields; a record at any
     * other step is refused with FAIL.
     */
    @PostMapping("/onboard/trial")
    public ResponseEntity<?> saveTrialData(@RequestBody CRequestTrialBody params) {
        ResponseBody response = new ResponseBody();
        if(!params.checkData()){
            response.setCode(params.getErrorCode());
            return new ResponseEntity(response, HttpStatus.OK);
        }
        LoginContext context = LoginContextHolder.getContext();
        OrgOnBoard orgOnBoard = organisationModule.getOnBoardData(context.getOrganisationId());
        // With no record yet, one is inserted at step 0 so that updateBoardData below acts on an
        // existing record.
        if(orgOnBoard == null){
            orgOnBoard = new OrgOnBoard();
            orgOnBoard.setOrgID(context.getOrganisationId());
            orgOnBoard.setStep(0);
            organisationModule.insertBoardData(orgOnBoard);
        }
        if(orgOnBoard.getStep() != OrgOnBoard.OnBoardStatus.TRIL.getCode()
                && orgOnBoard.getStep() != OrgOnBoard.OnBoardStatus.NONE.getCode()){
            response.setCode(ResCode.FAIL);
            response.setMessage("now you are not in trail status");
            return new ResponseEntity(response, HttpStatus.OK);
        }

        // The nested objects are stored as JSON text, and getData decodes store, contact and
        // store_pics with the matching OrgOnBoard types, so their shapes must stay in step.
        Gson gStore = new Gson();
        String store = gStore.toJson(params.store);
        Gson gContact = new Gson();
        String contact = gContact.toJson(params.contact);
        Gson gStorePics = new Gson();
        String store_pics = gStorePics.toJson(params.store_pics);

        orgOnBoard.setBusinessName(params.business_name);
        orgOnBoard.setBrandName(params.brand_name);
        orgOnBoard.setStore(store);
        orgOnBoard.setContact(contact);
        orgOnBoard.setStorePics(store_pics);
        orgOnBoard.setStep(OrgOnBoard.OnBoardStatus.TRIL.getCode());
        organisationModule.updateBoardData(orgOnBoard);
        // The task is recorded after the update, on every successful submission, repeats included.
        organisationModule.insertBoardTask(context.getOrganisationId(), OrgOnBoard.OnBoardStatus.TRIL);
        response.setCode(ResCode.SUCCESS);
        return new ResponseEntity(response, HttpStatus.OK);
    }

    /**
     * Checks the bank account and ID pictures, stores the whole request as JSON full-version data
     * for the organisation, then copies the ID pictures as JSON into the organisation's
     * registration files and saves the organisation through OrganisationService.
     */
    @RequestMapping(value = "/onboard/fullapp", method = RequestMethod.POST)
    public ResponseEntity<?> saveFullAppData(@RequestBody CRequestAppOnboard params) {
        LoginContext context = LoginContextHolder.getContext();
        ResponseBody response = new ResponseBody();
        logger.info("/onboard/fullapp " + params.toString());
        if(!params.checkData()){
            response.setCode(params.getErrorCode());
            return new ResponseEntity(response, HttpStatus.OK);
        }
        Gson  gInfo= new Gson();
        String info = gInfo.toJson(params);
        // The organisation id is narrowed to int for this lookup, and a missing organisation ends
        // the request before anything is stored.
        Organisation org = organisationModule.getOrg(context.getOrganisationId().intValue());
        if (org == null) {
            response.setCode(ResCode.ORG_NOT_EXIST);
            return new ResponseEntity(response, HttpStatus.OK);
        }
        // This runs before organisationService.save, so the exception branches below return FAIL
        // after this insert has already happened.
        organisationModule.insertFullVersionData(info,context.getOrganisationId());
        org.setRegistrationFiles(gInfo.toJson(params.id_pics));
        // Both checked exceptions from save lead to the same FAIL code.
        try {
            organisationService.save(org);
        } catch (BadRequestException e) {
            e.printStackTrace();
            response.setCode(ResCode.FAIL);
            return new ResponseEntity(response, HttpStatus.OK);
        } catch (NotFoundException e) {
            e.printStackTrace();     // not found
            response.setCode(ResCode.FAIL);
            return new ResponseEntity(response, HttpStatus.OK);
        }
        response.setCode(ResCode.SUCCESS);
        return new ResponseEntity(response, HttpStatus.OK);
    }

    /**
     * Unlike /onboard/fullapp, this handler reads no login context. It also returns the body's
     * errorMsg on a failed check and stores the serialized request through the one-argument
     * insertFullVersionData, which takes no organisation id.
     */
    @RequestMapping(value = "/fullversion", method = RequestMethod.POST)
    public ResponseEntity<?> saveFullData(@RequestBody CRequestFullBody params) {
        ResponseBody response = new ResponseBody();

        if(!params.checkData()){
            response.setCode(params.getErrorCode());
            response.setMessage(params.errorMsg);
            return new ResponseEntity(response, HttpStatus.OK);
        }

        Gson  gInfo= new Gson();
        String info = gInfo.toJson(params);
        organisationModule.insertFullVersionData(info);
        response.setCode(ResCode.SUCCESS);
        return new ResponseEntity(response, HttpStatus.OK);
    }


    /**
     * Returns the caller's onboarding state. With no stored record, a VERIFIED organisation gets
     * only step FULL_PASS and no other fields; any other organisation gets a new, unsaved
     * OrgOnBoard, so the fields below come out empty, with whatever step that object starts with.
     */
    @RequestMapping(value = "/onboard", method = RequestMethod.GET)
    public ResponseEntity<?> getData() {
        CResponseOnBoardData response = new CResponseOnBoardData();
        LoginContext context = LoginContextHolder.getContext();
        OrgOnBoard orgOnBoard = organisationModule.getOnBoardData(context.getOrganisationId());
        if(orgOnBoard == null) {
            Organisation organisation = organisationModule.getOrg(context.getOrganisationId().intValue());
            if (organisation == null) {
                response.setCode(ResCode.ORG_NOT_EXIST);
                return new ResponseEntity(response, HttpStatus.OK);
            }
            if(organisation.getVerificationStatus() == VerificationStatusType.VERIFIED){
                response.step = OrgOnBoard.OnBoardStatus.FULL_PASS.getCode();
                response.setCode(ResCode.SUCCESS);
                return new ResponseEntity(response, HttpStatus.OK);
            }
            orgOnBoard = new OrgOnBoard();
            orgOnBoard.setOrgID(context.getOrganisationId());
        }
            response.step = orgOnBoard.getStep();
            // This one list type is used for all three picture columns (store, address and
            // certificate pictures); directors and shareholders use the IDInfo list type defined
            // below.
            Type listType = new TypeToken<List<OrgOnBoard.PicInfo>>() {
            }.getType();

            Gson gStore = new Gson();
            Gson gContact = new Gson();
            Gson gStorePics = new Gson();

            response.business_name = orgOnBoard.getBusinessName();
            response.brand_name = orgOnBoard.getBrandName();

            // Each JSON column is parsed only when it is non-null, and the response field stays
            // unset otherwise.
            if (orgOnBoard.getStore() != null) {
                response.store = gStore.fromJson(orgOnBoard.getStore(), OrgOnBoard.BusinessStore.class);
            }

            if (orgOnBoard.getContact() != null) {
                response.contact = gContact.fromJson(orgOnBoard.getContact(), OrgOnBoard.BusinessContact.class);
            }

            if (orgOnBoard.getStorePics() != null) {
                response.store_pics = gStorePics.fromJson(orgOnBoard.getStorePics(), listType);
            }
            response.draft = orgOnBoard.getDraft();

            // These values are copied without conversion; saveTrialData sets none of them, nor the
            // picture, director and shareholder columns below.
            response.business_industry = orgOnBoard.getBusinessIndustry();
            response.expected_transaction = orgOnBoard.getExpectedTransaction();
            response.expected_customer_number = orgOnBoard.getExpectedCustomerNumber();
            response.employee_number = orgOnBoard.getEmployeeNumber();

            Gson g_address_pics = new Gson();
            Gson g_certificate_pics = new Gson();
            Gson g_directors = new Gson();
            Gson g_shareholders = new Gson();

            if (orgOnBoard.getAddressPics() != null) {
                response.address_pics = g_address_pics.fromJson(orgOnBoard.getAddressPics(), listType);
            }

            if (orgOnBoard.getCertificatePics() != null) {
                response.certificate_pics = g_certificate_pics.fromJson(orgOnBoard.getCertificatePics(), listType);
            }

            Type listObjType = new TypeToken<List<OrgOnBoard.IDInfo>>() {
            }.getType();

            if (orgOnBoard.getDirectors() != null) {
                response.directors = g_directors.fromJson(orgOnBoard.getDirectors(), listObjType);
            }
            if (orgOnBoard.getShareholders() != null) {
                response.shareholders = g_shareholders.fromJson(orgOnBoard.getShareholders(), listObjType);
            }
            response.setCode(ResCode.SUCCESS);
            return new ResponseEntity(response, HttpStatus.OK);
    }

    /**
     * Always reports a total of zero with SUCCESS, without any lookup.
     */
    @RequestMapping(value = "/onboard/transaction_amount", method = RequestMethod.GET)
    public ResponseEntity<?> getTotalAmount() {
        CResponseTotalAmount response = new CResponseTotalAmount();
        response.totalAmount = new BigDecimal(0);
        response.setCode(ResCode.SUCCESS);
        return new ResponseEntity<>(response, HttpStatus.OK);
    }
}
