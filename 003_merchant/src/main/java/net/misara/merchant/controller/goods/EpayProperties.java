package net.misara.merchant.controller.goods;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Connection settings of the epay voucher API, bound from epay.url, epay.username, epay.password
 * and epay.terminal-id (relaxed binding also takes epay.terminalId).
 */
@Data
@Component
@ConfigurationProperties(prefix = "epay")
public class EpayProperties {

    private String url;

    private String username;

    private String password;

    private String terminalId;
}
