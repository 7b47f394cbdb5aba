/*
 * Buys a digital code for a virtual goods order from a remote sale service that speaks XML over
 * HTTP, and refunds the payment when no code is recorded. getDigitalCodeAsync queues a task on a
 * two-thread pool. The task calls getDigitalCode through the proxy held in self, refunds the whole
 * transaction when that call returns false or throws, and then deletes the goods transaction
 * entry. getDigitalCode locks the order, checks that it is still CREATED and loads its goods. It
 * then calls sale and stores either SUCCESS with the host transaction id and the JSON pin
 * credentials, or FAILED. sale and cancel each build a JAXB message, POST it with 6-second
 * timeouts and parse the reply; sale sends a cancel only after an HTTP-level failure.
 */
package net.misara.merchant.service;

import com.google.gson.Gson;

import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;

import net.misara.common.domain.ResCode;
import net.misara.common.domain.VirtualGoodsOrderStatus;
import net.misara.common.model.TransactionOrder;
import net.misara.common.util.UTCTime;
import net.misara.merchant.controller.goods.EpayProperties;
import net.misara.merchant.controller.goods.scheme.Authorization;
import net.misara.merchant.controller.goods.scheme.CancelRequest;
import net.misara.merchant.controller.goods.scheme.CancelResponse;
import net.misara.merchant.controller.goods.scheme.SaleRequest;
import net.misara.merchant.controller.goods.scheme.SaleResponse;
import net.misara.merchant.model.VirtualGoods;
import net.misara.merchant.model.VirtualGoodsOrder;
import net.misara.merchant.repository.VirtualGoodsMapper;
import net.misara.merchant.repository.VirtualGoodsOrderMapper;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * EPay client
 */
@Service("ePayService")
public class EPayServiceImpl implements EPayService {

    private static final Logger log = LoggerFactory.getLogger(EPayServiceImpl.class);

    /**
     * Core and maximum size are both 2 and the queue is unbounded, so at most two orders are
     * worked on at once and extra submissions wait in the queue rather than being rejected.
     */
    private ThreadPoolExecutor executor = new ThreadPoolExecutor(2, 2, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    private final EpayProperties epayProperties;
    private final VirtualGoodsMapper virtualGoodsMapper;
    private final VirtualGoodsOrderMapper virtualGoodsOrderMapper;
    private final INoSqlServiceModule noSqlServiceModule;
    private final ITransactionOrderModule transactionOrderModule;
    private final PaymentService paymentService;

    /**
     * Reference placed on every refund request that getDigitalCodeAsync sends.
     */
    private static final String EPAY_REFUND_REF = "sys_epay_refund";

    /** This service through its proxy, so that getDigitalCode runs in its transaction and holds the order's row lock. */
    @Autowired
    @Lazy
    private EPayService self;

    /**
     * All collaborators come in through this constructor; only self is field-injected, and it is
     * lazy so the bean can receive its own proxy.
     */
    public EPayServiceImpl(EpayProperties epayProperties, VirtualGoodsMapper virtualGoodsMapper, VirtualGoodsOrderMapper virtualGoodsOrderMapper,
                           INoSqlServiceModule noSqlServiceModule, ITransactionOrderModule transactionOrderModule, PaymentService paymentService) {
        this.epayProperties = epayProperties;
        this.virtualGoodsMapper = virtualGoodsMapper;
        this.virtualGoodsOrderMapper = virtualGoodsOrderMapper;
        this.noSqlServiceModule = noSqlServiceModule;
        this.transactionOrderModule = transactionOrderModule;
        this.paymentService = paymentService;
    }

    /**
     * Every exception in the body is rethrown as a RuntimeException, so any failure rolls back the
     * status update and ends the transaction, which releases the order row lock.
     */
    @Transactional(propagation = Propagation.REQUIRED,
            readOnly = false,
            rollbackFor = RuntimeException.class)
    @Override
    public boolean getDigitalCode(String virtualGoodsOrderId) {
        try {
            // Because the status is read under the lock, a second call for the same order waits
            // here until the first commits, then takes the already-updated branch instead of
            // buying again.
            VirtualGoodsOrder virtualGoodsOrder = virtualGoodsOrderMapper.selectOneForUpdate(virtualGoodsOrderId);
            if (virtualGoodsOrder == null) {
                log.error("virtual goods order not existed, id: {}", virtualGoodsOrderId);
                return false;
            } else if (!virtualGoodsOrder.getStatus().equals(VirtualGoodsOrderStatus.CREATED.getCode())) {
                log.error("virtual goods order has already updated, id: {}, status: {}", virtualGoodsOrderId, virtualGoodsOrder.getStatus());
                return true;
            }

            // When the goods are missing the order is left at CREATED, and the false result still
            // makes the caller refund.
            VirtualGoods virtualGoods = virtualGoodsMapper.findOne(virtualGoodsOrder.getItemId());
            if (virtualGoods == null) {
                log.error("virtual goods id: {} referenced by virtual goods order id: {} not existed", virtualGoodsOrder.getItemId(), virtualGoodsOrderId);
                return false;
            }

            /* get digital code via epay interface. */
            SaleResponse saleResponse = sale(virtualGoodsOrder, virtualGoods);
            // A null result covers a message that could not be built, a non-200 or failed HTTP
            // call, an unparsable reply and any result other than "0".
            if (saleResponse == null) {
                log.error("virtual goods id: {} get code failed", virtualGoodsOrderId);
                virtualGoodsOrderMapper.update(virtualGoodsOrderId, null, VirtualGoodsOrderStatus.FAILED.getCode(), null);
                return false;
            }

            /* record the remote transaction id and pin detail */
            virtualGoodsOrderMapper.update(virtualGoodsOrderId, saleResponse.getHostTxTd(),
                    VirtualGoodsOrderStatus.SUCCESS.getCode(), new Gson().toJson(saleResponse.getPinCredentials()));
            log.info("virtual goods id: {} get code success", virtualGoodsOrderId);
            return true;
        } catch (Exception ex) {
            // Wrapping here triggers the rollback, and the exception reaches the task's catch in
            // getDigitalCodeAsync, which treats it like a false result.
            throw new RuntimeException(ex.getMessage(), ex);
        }
    }

    /**
     * get digital code
     *
     * @param txnId misara transaction_id
     * @param orderId Virtual Goods Order id
     */
    @Override
    public void getDigitalCodeAsync(String txnId, String orderId) {
        // If either id is blank, nothing is queued, so there is no code attempt, no refund and no
        // deletion of the goods transaction entry.
        if (StringUtils.isNotBlank(orderId) && StringUtils.isNotBlank(txnId)) {
            log.info("submit txn: {}, vg: {} to thread pool for getting digital code", txnId, orderId);
            // execute returns at once. The task runs later on a pool thread, outside any
            // transaction of the caller.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // The whole transaction amount is refunded, tagged with EPAY_REFUND_REF. A
                    // getDigitalCode that throws has rolled back and recorded no code, so it is
                    // refunded as well.
                    boolean issued;
                    try {
                        // Calling through self instead of this makes the @Transactional proxy
                        // apply, so the lock and the rollback take effect.
                        issued = self.getDigitalCode(orderId);
                    } catch (RuntimeException ex) {
                        log.error("epay get code failed, goods: {}, txn: {}", orderId, txnId, ex);
                        issued = false;
                    }
                    if (!issued) {
                        // refund
                        TransactionOrder txn = transactionOrderModule.getOrderByOrderID(txnId);
                        if (txn != null) {
                            PaymentService.RefundResponse refundResponse = paymentService.refund(PaymentService.RefundRequest.builder()
                                    .orderId(txnId)
                                    .refundAmount(txn.getAmount())
                                    .reference(EPAY_REFUND_REF)
                                    .userId(txn.getUserId())
                                    .build());
                            // Any failure here, whether a null response or a non-success code, is
                            // only logged; the task does not retry.
                            if (refundResponse != null && refundResponse.code == ResCode.SUCCESS.getCode()) {
                                log.info("epay refund success, goods: {}, txn: {}", orderId, txnId);
                            } else {
                                log.error("epay refund failed, goods: {}, txn: {}", orderId, txnId);
                            }
                        } else {
                            log.error("epay refund failed, goods: {}, txn: {} not exist", orderId, txnId);
                        }
                    }
                    // Runs after the code or refund attempt whatever their outcome.
                    noSqlServiceModule.delGoodsTxn(txnId);
                }
            });
        }
    }

    /**
     * Returns the parsed reply only when the HTTP status is 200 and the result is "0"; otherwise
     * it returns null. A cancel is sent only after a non-200 status or a RestClientException, not
     * after a parse failure or a non-zero result.
     */
    private SaleResponse sale(VirtualGoodsOrder virtualGoodsOrder, VirtualGoods virtualGoods) {
        String saleMessage = buildSaleMessage(virtualGoodsOrder, virtualGoods);
        if (saleMessage == null) {
            log.error("[epay] build SALE message failed, id: {}", virtualGoodsOrder.getId());
            return null;
        }
        // the message carries the epay credentials, so only the id is logged
        log.info("[epay] saleMessage built, id: {}", virtualGoodsOrder.getId());

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.TEXT_XML);
        // The same fixed browser User-Agent is sent with both sale and cancel requests.
        headers.set("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_12_4) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/60.0.3112.113 Safari/537.36");

        HttpEntity<?> httpEntity = new HttpEntity<Object>(saleMessage, headers);
        // A new request factory and client are built for each call and destroyed in the finally
        // block; connecting and reading are each limited to 6000 ms.
        HttpComponentsClientHttpRequestFactory rf = new HttpComponentsClientHttpRequestFactory();
        rf.setConnectTimeout(6000);
        rf.setReadTimeout(6000);
        RestTemplate restTemplate = new RestTemplate(rf);

        try {
            // Spring's default error handler throws a RestClientException subclass for 4xx and 5xx
            // replies, so those reach the catch below, while other non-200 statuses take the
            // branch that follows.
            ResponseEntity<String> responseEntity = restTemplate.exchange(epayProperties.getUrl(), HttpMethod.POST, httpEntity, String.class);
            if (HttpStatus.OK != responseEntity.getStatusCode()) {
                log.error("[epay] sale http status code: {}, id: {}", responseEntity.getStatusCode(), virtualGoodsOrder.getId());
                cancel(virtualGoodsOrder, virtualGoods);
                return null;
            }

            log.info("[epay] sale response received, id: {}", virtualGoodsOrder.getId());
            SaleResponse saleResponse = parseResponse(responseEntity.getBody(), SaleResponse.class);
            if (saleResponse == null) {
                log.error("[epay] parse sale result failed, id: {}", virtualGoodsOrder.getId());
                return null;
            } else if (!saleResponse.getResult().equals("0")) {
                log.error("[epay] sale failed, result: {}, id: {}", saleResponse.getResult(), virtualGoodsOrder.getId());
                return null;
            }

            return saleResponse;
        } catch (RestClientException ex) {
            log.error("[epay] sale cause exception " + ex.getMessage(), ex);
            // The cancel's boolean result is ignored; sale returns null whether or not the cancel
            // succeeds.
            cancel(virtualGoodsOrder, virtualGoods);
            return null;
        } finally {
            try {
                // Destroying the factory releases its HTTP client; a failure while doing so is
                // only logged and does not change the return value.
                rf.destroy();
            } catch (Exception ex) {
                log.error(ex.getMessage(), ex);
            }
        }
    }

    /**
     * Returns true only when the cancel gets a 200 reply whose result is "0"; its only caller,
     * sale, does not use the value.
     */
    private boolean cancel(VirtualGoodsOrder virtualGoodsOrder, VirtualGoods virtualGoods) {
        String cancelMessage = buildCancelMessage(virtualGoodsOrder, virtualGoods);
        if (cancelMessage == null) {
            log.error("[epay] build cancel message failed, id: {}", virtualGoodsOrder.getId());
            return false;
        }

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.TEXT_XML);
        headers.set("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_12_4) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/60.0.3112.113 Safari/537.36");

        HttpEntity<?> httpEntity = new HttpEntity<Object>(cancelMessage, headers);
        HttpComponentsClientHttpRequestFactory rf = new HttpComponentsClientHttpRequestFactory();
        rf.setConnectTimeout(6000);
        rf.setReadTimeout(6000);
        RestTemplate restTemplate = new RestTemplate(rf);

        try {
            ResponseEntity<String> responseEntity = restTemplate.exchange(epayProperties.getUrl(), HttpMethod.POST, httpEntity, String.class);
            if (HttpStatus.OK != responseEntity.getStatusCode()) {
                log.error("[epay] cancel httpstatus code: {}, id: {}", responseEntity.getStatusCode(), virtualGoodsOrder.getId());
                return false;
            }

            CancelResponse cancelResponse = parseResponse(responseEntity.getBody(), CancelResponse.class);
            if (cancelResponse == null) {
                log.error("[epay] parse cancel result failed, id: {}", virtualGoodsOrder.getId());
                return false;
            } else if (!cancelResponse.getResult().equals("0")) {
                log.error("[epay] cancel failed, result: {}, id: {}", cancelResponse.getResult(), virtualGoodsOrder.getId());
                return false;
            }

            log.error("[epay] cancel success, id: {}", virtualGoodsOrder.getId());
            return true;
        } catch (RestClientException ex) {
            log.error("[epay] cancel cause exception " + ex.getMessage(), ex);
            return false;
        } finally {
            try {
                rf.destroy();
            } catch (Exception ex) {
                log.error(ex.getMessage(), ex);
            }
        }
    }

    /**
     * Returns null when the JAXB context, the parser or the unmarshalling fails, for example on a
     * reply that is not well-formed XML; the cast to T is unchecked.
     */
    @SuppressWarnings("unchecked")
    private <T> T parseResponse(String data, Class<T> clazz) {
        try {
            // A new JAXBContext is created on each call for the requested response class.
            JAXBContext jaxbContext = JAXBContext.newInstance(clazz);
            Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
            // parser with external entities and DTD loading turned off
            SAXParserFactory parserFactory = SAXParserFactory.newInstance();
            parserFactory.setNamespaceAware(true);
            parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            XMLReader xmlReader = parserFactory.newSAXParser().getXMLReader();
            // Unmarshalling goes through a SAXSource so the parser configured above reads the
            // body, not JAXB's default parser.
            return (T) unmarshaller.unmarshal(new SAXSource(xmlReader, new InputSource(new StringReader(data))));
        } catch (JAXBException | ParserConfigurationException | SAXException ex) {
            log.error(ex.getMessage(), ex);
        }
        return null;
    }

    /**
     * Returns the formatted XML for a sale request, or null if JAXB fails; exceptions of other
     * types propagate to the caller.
     */
    private String buildSaleMessage(VirtualGoodsOrder virtualGoodsOrder, VirtualGoods virtualGoods) {
        try {
            SaleRequest saleRequest = new SaleRequest();
            saleRequest.setAuthorization(new Authorization());
            saleRequest.getAuthorization().setUsername(epayProperties.getUsername());
            saleRequest.getAuthorization().setPassword(epayProperties.getPassword());
            saleRequest.setTerminalId(epayProperties.getTerminalId());
            // The request's local time is the current time in the Pacific/Auckland zone, formatted
            // as yyyy-MM-dd HH:mm:ss.
            saleRequest.setLocalDatetime(UTCTime.getCurrentTime("Pacific/Auckland", "yyyy-MM-dd HH:mm:ss"));
            // The order id serves as the transaction id, and buildCancelMessage uses the same id
            // as its reference.
            saleRequest.setTxId(virtualGoodsOrder.getId());
            saleRequest.setProductId(virtualGoods.getProductId());
            // The value is converted to minor units, so 12.50 becomes 1250. A value with more than
            // two decimals, such as 12.345, gives 1234.500, and setScale(0) with no rounding mode
            // throws an ArithmeticException that is not caught here.
            saleRequest.setAmount(
                    virtualGoods.getValue().multiply(new BigDecimal(100)).setScale(0).toString());
            saleRequest.setCurrency(virtualGoods.getCurrency());

            // The output is indented XML; the message also carries the configured username and
            // password.
            JAXBContext jaxbContext = JAXBContext.newInstance(SaleRequest.class);
            Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
            jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            StringWriter stringWriter = new StringWriter();

            jaxbMarshaller.marshal(saleRequest, stringWriter);
            return stringWriter.toString();
        } catch (JAXBException ex) {
            log.error(ex.getMessage(), ex);
        }
        return null;
    }

    /**
     * Returns the formatted XML for a cancel request, or null if JAXB fails; it uses only the
     * order id, and the goods argument is not read.
     */
    private String buildCancelMessage(VirtualGoodsOrder virtualGoodsOrder, VirtualGoods virtualGoods) {
        try {
            CancelRequest cancelRequest = new CancelRequest();
            cancelRequest.setAuthorization(new Authorization());
            cancelRequest.getAuthorization().setUsername(epayProperties.getUsername());
            cancelRequest.getAuthorization().setPassword(epayProperties.getPassword());
            cancelRequest.setTerminalId(epayProperties.getTerminalId());
            cancelRequest.setLocalDatetime(UTCTime.getCurrentTime("Pacific/Auckland", "yyyy-MM-dd HH:mm:ss"));
            cancelRequest.setTxId(virtualGoodsOrder.getId());
            // TxRef holds the order id that was sent as the sale's transaction id, which links
            // this cancel to that sale.
            cancelRequest.setTxRef(new CancelRequest.TxRef());
            cancelRequest.getTxRef().setValue(virtualGoodsOrder.getId());

            JAXBContext jaxbContext = JAXBContext.newInstance(CancelRequest.class);
            Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
            jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            StringWriter stringWriter = new StringWriter();

            jaxbMarshaller.marshal(cancelRequest, stringWriter);
            return stringWriter.toString();
        } catch (JAXBException ex) {
            log.error(ex.getMessage(), ex);
        }
        return null;
    }
}
