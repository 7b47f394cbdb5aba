/*
 * Sends a single bank payout to Bambora's SOAP interface and records the outcome in the database.
 * pay builds the SOAP body with buildRequestBody, posts it with request, stores a row with
 * addDirectDebit and reports approval. buildRequestBody and request catch all their exceptions and
 * return null. pay uses a null body to skip the call entirely and records a null response as a
 * failure. The endpoint, credentials and account number are injected from Spring properties and
 * are the only state the calls share.
 */
package net.misara.merchant.directdebit;

import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import net.misara.common.domain.DirectDebitStatus;
import net.misara.common.util.UTCTime;
import net.misara.common.util.XMLUtil;
import net.misara.merchant.directdebit.bambora.DirectEntry;
import net.misara.merchant.directdebit.bambora.Security;
import net.misara.merchant.directdebit.bambora.Transaction;
import net.misara.merchant.model.DirectDebit;
import net.misara.merchant.repository.DirectDebitMapper;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

/** 
 * 调用Bambora Direct Debit，对客户进行银行打款
 * */
@Service("directDebitService")
public class DirectDebitServiceImpl implements DirectDebitService {
    
    private static final Logger logger = LoggerFactory.getLogger(DirectDebitServiceImpl.class);
    
    /** Bambora处理成功 */
    private static final String DIRECTDEBIT_APPROVED = "0";
    
    /** Bambora处理失败 */
    private static final String DIRECTDEBIT_NOT_APPROVED = "1";

    /**
     * Endpoint for the SOAP POST. It and the three values below are injected from Spring
     * properties when the bean is created.
     */
    @Value("${bambora.url}")
    private String bamboraUrl;

    @Value("${bambora.security.username}")
    private String securityUserName;

    @Value("${bambora.security.password}")
    private String securityPassword;

    @Value("${bambora.accountnumber}")
    private String accountNumber;
    
    /**
     * Used only by addDirectDebit, which inserts one DirectDebit row each time a request is sent.
     */
    @Autowired
    private DirectDebitMapper directDebitMapper;

    @Override
    public DirectDebitResult pay(DirectDebitRequest request) {
        
        // Starts unapproved, so a failed body build, a transport error or a non-zero code all
        // leave approved false.
        DirectDebitResult directDebitResult = new DirectDebitResult();
        directDebitResult.setApproved(false);
        
        String body = buildRequestBody(request);

        // A null body means buildRequestBody failed, for example on a null amount. In that case no
        // HTTP call is made, no row is stored and directDebitId stays null.
        if (StringUtils.isNotBlank(body)) {
            // the body carries the Bambora credentials, so only the request is logged
            logger.info("requestDDDDDDD " + request.toString());
            // The row is written even when response is null, with status failed. Approval needs a
            // non-null response whose code is exactly "0".
            DirectDebitResponse response = request(body);
            
            // add to DB
            directDebitResult.setDirectDebitId(addDirectDebit(request, response));
            
            // build result
            directDebitResult.setApproved(response != null && DIRECTDEBIT_APPROVED.equals(response.getResponseCode()));
        }
        
        logger.info(directDebitResult.toString());
        return directDebitResult;
    }
    
    /** 调用Bambora */
    private DirectDebitResponse request(String body) {
        // Stays null unless the whole chain succeeds: HTTP 200, map navigation and unmarshalling.
        // Any exception is caught below and logged.
        DirectDebitResponse response = null;
        try {
            // set http header
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.TEXT_XML);
            headers.set("User-Agent",
                        "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_12_4) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/60.0.3112.113 Safari/537.36");

            HttpEntity<?> httpEntity = new HttpEntity(body, headers);
            // A new RestTemplate with default settings on every call. Its default error handler
            // throws on 4xx and 5xx, so those land in the catch rather than the else branch.
            RestTemplate restTemplate = new RestTemplate();
            ResponseEntity<String> responseEntity = restTemplate.exchange(bamboraUrl, HttpMethod.POST, httpEntity, String.class);
            if (HttpStatus.OK == responseEntity.getStatusCode()) {

                Map<String, Object> map = XMLUtil.xml2map(responseEntity.getBody());

                // Expects the map from XMLUtil.xml2map to nest Envelope, Body,
                // SubmitSinglePaymentResponse and SubmitSinglePaymentResult, with the last holding
                // the inner result XML as a string. A missing level or a different type throws,
                // and the method returns null.
                String result = (String) ((Map) ((Map) ((Map) map.get("Envelope")).get("Body")).get("SubmitSinglePaymentResponse")).get("SubmitSinglePaymentResult");
                JAXBContext jaxbContext = JAXBContext.newInstance(DirectDebitResponse.class);
                Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
                // parse without DTDs or external entities
                XMLInputFactory xmlInputFactory = XMLInputFactory.newFactory();
                xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
                xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
                XMLStreamReader xmlStreamReader = xmlInputFactory.createXMLStreamReader(new StringReader(result));
                response = (DirectDebitResponse) unmarshaller.unmarshal(xmlStreamReader);

            } else {
                logger.error("directdebit response http code: {}", responseEntity.getStatusCode());
            }

        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
        
        return response;
    }
    
    /** 根据目标客户、Latipay内务设定情况组建XML字符串 */
    private String buildRequestBody(DirectDebitRequest request) {
        // Any exception, such as a null amount or a marshalling failure, is logged and turns into
        // a null return.
        try {
            DirectEntry directEntry = new DirectEntry();
            directEntry.setAccNo(request.getAccNo());
            directEntry.setAccRouting(request.getAccRouting());
            directEntry.setAccTitle(request.getAccTitle());

            Security security = new Security();
            security.setUserName(securityUserName);
            security.setPassword(securityPassword);

            Transaction transaction = new Transaction();
            transaction.setCustNumber(null);
            transaction.setCustRef(request.getCustRef());
            // Converts currency units to whole cents. For example, 12.345 rounds half-up to 12.35;
            // times 100 gives 1235.00, and intValue gives "1235".
            transaction.setAmount(String.valueOf(request.getAmount().setScale(2, BigDecimal.ROUND_HALF_UP).multiply(new BigDecimal(100)).intValue()));
            transaction.setTrnType("7");
            transaction.setAccountNumber(accountNumber);

            transaction.setDirectEntry(directEntry);
            transaction.setSecurity(security);

            // convert object to xml
            JAXBContext jaxbContext = JAXBContext.newInstance(Transaction.class);
            Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
            // Fragment mode leaves out the XML declaration, so the output can sit inside the CDATA
            // section below.
            jaxbMarshaller.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.TRUE);
            jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            StringWriter stringWriter = new StringWriter();
            jaxbMarshaller.marshal(transaction, stringWriter);

            // The transaction XML travels as text in a CDATA block inside dts:trnXML of a
            // SubmitSinglePayment envelope, so the SOAP layer does not parse its tags.
            return "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" \nxmlns:dts=\"http://www.ippayments.com.au/interface/api/dts\">\n" +
                    "<soapenv:Header/>\n" +
                    "<soapenv:Body>\n" +
                    "<dts:SubmitSinglePayment>\n" +
                    "<dts:trnXML>\n" +
                    "<![CDATA[\n" +
                    stringWriter.toString() + "]]>    \n" +
                    "</dts:trnXML>\n" +
                    "</dts:SubmitSinglePayment>\n" +
                    "</soapenv:Body>\n" +
                    "</soapenv:Envelope>";

        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }

        return null;
    }
    
    /** ResponseCode 0 表示请求成功 */
    private Integer addDirectDebit(DirectDebitRequest request, DirectDebitResponse response) {
        DirectDebit dd = new DirectDebit();
        dd.setWalletId(request.getWalletId());
        if (response != null) {
            dd.setResponseCode(response.getResponseCode());
            // Only code "0" gives pending status with receipt, receive time and settlement date.
            // Any other code is stored as failed with just the code.
            if (response.getResponseCode().equals(DIRECTDEBIT_APPROVED)) {
                dd.setStatus(DirectDebitStatus.pending.getCode());
                dd.setReceipt(response.getReceipt());
                dd.setRecvTime(response.getTimestamp());
                dd.setSettlementDate(response.getSettlementDate());
            } else {
                dd.setStatus(DirectDebitStatus.failed.getCode());
            }
        } else {
            dd.setStatus(DirectDebitStatus.failed.getCode());
        }

        // One timestamp is used for both dates, so a new row shows identical create and modify
        // times.
        String time = UTCTime.getUTCTime();
        dd.setCreateDate(time);
        dd.setModifyDate(time);
        
        try {
            // The id is read from dd after the insert. If the insert throws, null is returned, and
            // pay reports directDebitId null even when approved is true.
            directDebitMapper.insert(dd);
            return dd.getId();
        }catch(Exception ex) {
            logger.error(ex.getMessage(),ex);
        }
        
        return null;
    }
}
