package net.misara.merchant.service;

import java.util.Objects;

import net.misara.merchant.model.DDRequest;
import net.misara.merchant.model.DDResponse;
import net.misara.merchant.repository.DDPaymentOrderMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * Direct debit through the CFG token service. Each request is stored as a CREATED DD order and
 * then posted as JSON to cfg.token.url; the service reports the outcome later to the request's
 * callbackUrl. A request that could not be delivered stays CREATED until rescanRequest sends it
 * again.
 */
@Service
public class CFGTokenService {

    private static final Logger log = LoggerFactory.getLogger(CFGTokenService.class);

    private static final String STATUS_PENDING = "PENDING";
    private static final String STATUS_FAIL = "FAIL";

    @Value("${cfg.token.url}")
    private String cfgTokenUrl;

    @Autowired
    private DDPaymentOrderMapper ddPaymentOrderMapper;

    private final RestTemplate restTemplate = new RestTemplate();

    /**
     * Returns true when the CFG service accepted the request.
     */
    public boolean DD(DDRequest ddRequest) {
        ddPaymentOrderMapper.insertCreated(ddRequest);
        // the row just stored is the newest CREATED row of this order
        for (DDRequest created : ddPaymentOrderMapper.getCreatedRequest()) {
            if (Objects.equals(created.getCustomerOrderId(), ddRequest.getCustomerOrderId())
                    && (ddRequest.getId() == null || created.getId() > ddRequest.getId())) {
                ddRequest.setId(created.getId());
            }
        }
        return send(ddRequest);
    }

    /**
     * Sends every DD order still CREATED.
     */
    public void rescanRequest() {
        for (DDRequest ddRequest : ddPaymentOrderMapper.getCreatedRequest()) {
            send(ddRequest);
        }
    }

    private boolean send(DDRequest ddRequest) {
        DDResponse reply;
        try {
            reply = restTemplate.postForObject(cfgTokenUrl, ddRequest, DDResponse.class);
        } catch (RestClientException e) {
            log.error("CFG DD request failed, order: " + ddRequest.getCustomerOrderId() + ", " + e.getMessage());
            return false;
        }
        log.info("CFG DD reply, order: " + ddRequest.getCustomerOrderId() + ", " + reply);

        DDResponse update = new DDResponse();
        update.setId(ddRequest.getId());
        update.setCustomerOrderId(ddRequest.getCustomerOrderId());
        update.setPayAmount(ddRequest.getPayAmount());
        update.setCurrency(ddRequest.getCurrency());
        boolean failed = false;
        if (reply != null) {
            update.setSystemOrderId(reply.getSystemOrderId());
            update.setGatewayOrderId(reply.getGatewayOrderId());
            update.setGatewayReference(reply.getGatewayReference());
            update.setPayType(reply.getPayType());
            update.setPayUrl(reply.getPayUrl());
            failed = STATUS_FAIL.equalsIgnoreCase(reply.getStatus());
        }
        update.setStatus(failed ? STATUS_FAIL : STATUS_PENDING);
        ddPaymentOrderMapper.update(update);
        return !failed;
    }
}
