/*
 * Caches three things in memory: payment gateways, payment company accounts grouped by currency,
 * and currencies. Each is refreshed from the database on one background thread every
 * configRefreshTime minutes. init runs after injection and schedules the three refresh tasks with
 * no initial delay. Each task builds a new map and swaps it into a volatile field, so the getters
 * hand out whole snapshots without locking. A map is null until its task first succeeds, and a
 * query that returns nothing leaves the previous map in place.
 */
package net.misara.merchant.service.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import net.misara.common.domain.SimplePayEaseCompanyInfo;
import net.misara.common.model.Currency;
import net.misara.merchant.model.PayCompanyInfo;
import net.misara.merchant.model.PaymentGateway;
import net.misara.merchant.repository.CurrencyMapper;
import net.misara.merchant.repository.PayCompanyInfoMapper;
import net.misara.merchant.repository.PaymentGatewayMapper;
import net.misara.merchant.service.ConfigService;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component(value = "configService")
public class ConfigServiceImpl implements ConfigService {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Refresh period in minutes, shared by all three tasks. scheduleAtFixedRate rejects zero or
     * less with IllegalArgumentException during init.
     */
    @Value("${config.refresh.time}")
    private Integer                                  configRefreshTime;

    @Autowired
    private PaymentGatewayMapper                     paymentGatewayMapper;

    @Autowired
    private PayCompanyInfoMapper                     payCompanyInfoMapper;

    @Autowired
    private CurrencyMapper                           currencyMapper;

    /**
     * One thread runs all three tasks, so a slow query delays the other refreshes until it
     * returns.
     */
    private ScheduledExecutorService                 scheduledExecutorService;

    /**
     * Gateway id to gateway name; replaced whole by the refresh task and never modified in place.
     */
    private volatile Map<Integer, String>            paymentGateways;

    /**
     * Currency to the list of company accounts in that currency.
     */
    private volatile Map<String, List<SimplePayEaseCompanyInfo>> payEaseCompanies;

    private volatile Map<Integer, String>            currencies;

    @PostConstruct
    public void init() {
        scheduledExecutorService = Executors.newScheduledThreadPool(1);
        initGatewaySchedule();
        initCompanyInfoSchedule();
        initCurrencySchedule();
    }

    @Override
    public Map<Integer, String> getAllPaymentGateways() {
        // Returns the current snapshot itself; a later refresh stores a new map and leaves one
        // already returned unchanged.
        return paymentGateways;
    }

    @Override
    public Map<String, List<SimplePayEaseCompanyInfo>> getPayEaseCompanies() {
        return payEaseCompanies;
    }

    @Override
    public Map<Integer, String> getAllCurrency() {
        return currencies;
    }

    @Override
    public String getCurrencyById(Integer id) {
        // Throws NullPointerException if called before the first currency refresh has stored a
        // map; an unknown id returns null.
        return currencies.get(id);
    }

    /**
     * A task that throws is not run again by the executor, so the error is logged here instead:
     * the task stays scheduled and its map keeps its last value until a later refresh succeeds.
     */
    private Runnable keepScheduled(Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                logger.error("config refresh failed", e);
            }
        };
    }

    private void initGatewaySchedule() {
        scheduledExecutorService.scheduleAtFixedRate(keepScheduled(new Runnable() {
            public void run() {
                List<PaymentGateway> paymentGatewayList = paymentGatewayMapper.getAllPaymentGateway(true);
                if (CollectionUtils.isNotEmpty(paymentGatewayList)) {
                    Map<Integer, String> updatedMap = new HashMap<>();
                    for (PaymentGateway item : paymentGatewayList) {
                        // When two rows share an id, the later row's gateway wins.
                        updatedMap.put(item.getId(), item.getGateway());
                    }
                    paymentGateways = updatedMap;
                }
            }
        }), 0, configRefreshTime, TimeUnit.MINUTES);
    }

    private void initCompanyInfoSchedule() {
        scheduledExecutorService.scheduleAtFixedRate(keepScheduled(new Runnable() {
            public void run() {
                List<PayCompanyInfo> payEaseCompanyList = payCompanyInfoMapper.getAllPayEaseCompanies();
                if (CollectionUtils.isNotEmpty(payEaseCompanyList)) {
                    Map<String, List<SimplePayEaseCompanyInfo>> updatedMap = new HashMap<>();
                    for (PayCompanyInfo item : payEaseCompanyList) {
                        // Groups rows by currency and copies only account number and name.
                        // Example: rows (USD, A), (EUR, B), (USD, C) give USD → [A, C] and EUR →
                        // [B], keeping query order within each list.
                        if (updatedMap.get(item.getCurrency()) == null) {
                            updatedMap.put(item.getCurrency(), new ArrayList<>());
                        }
                        SimplePayEaseCompanyInfo simplePayEaseCompanyInfo = new SimplePayEaseCompanyInfo();
                        simplePayEaseCompanyInfo.setAccountNo(item.getAccountNo());
                        simplePayEaseCompanyInfo.setName(item.getName());
                        updatedMap.get(item.getCurrency()).add(simplePayEaseCompanyInfo);
                    }
                    payEaseCompanies = updatedMap;
                }
            }
        }), 0, configRefreshTime, TimeUnit.MINUTES);
    }

    private void initCurrencySchedule() {
        scheduledExecutorService.scheduleAtFixedRate(keepScheduled(new Runnable() {
            public void run() {
                List<Currency> currencyList = currencyMapper.getAllCurrencies();
                if (CollectionUtils.isNotEmpty(currencyList)) {
                    Map<Integer, String> updatedMap = new HashMap<>();
                    for (Currency item : currencyList) {
                        // When two rows share an id, the later row's currency wins.
                        updatedMap.put(item.getId(), item.getCurrency());
                    }
                    currencies = updatedMap;
                }
            }
        }), 0, configRefreshTime, TimeUnit.MINUTES);
    }
}
