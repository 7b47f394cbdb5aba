/*
 * Wraps TransDailyStaticRepository in a Spring service. It reads today's per-merchant totals for
 * an order, runs the daily aggregation and saves its rows, and lists merchants whose two-week
 * refunds exceed configured limits. The first instance to run initialise is also kept in a static
 * field, so getInstance returns it but returns null until initialise has run.
 */
package net.misara.common.risk.rule.transaction;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import net.misara.common.domain.TransactionTypeEnum;
import net.misara.common.model.TransactionOrder;
import net.misara.common.repository.ConfigurationMapper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class TransDailyStaticService {

    @Autowired
    private ConfigurationMapper configurationMapper;

    private static TransDailyStaticService me;
    @Autowired
    TransDailyStaticRepository transDailyStaticRepository;

    public static TransDailyStaticService getInstance(){
        return me;
    }

    @PostConstruct
    public void initialise(){
        if (me == null){
            me = this;
        }
    }

    public TransDailyStatic getTransDailyStatic(TransactionOrder order){
        // Only orders whose type resolves to Invoice read the invoice totals; every other type
        // reads the payment totals. The organisation id is passed as text.
        if(TransactionTypeEnum.Invoice.equals(TransactionTypeEnum.fromDesc(order.getType()))) {
            return getTodayInvoiceStatic(String.valueOf(order.getOrganisationId()), order.getCurrency());
        } else {
            return getTodayPaymentStatic(String.valueOf(order.getOrganisationId()), order.getCurrency());
        }
    }

    @Transactional
    public List<TransDailyStatic> addTransDailyStatics(List<TransDailyStatic>  list){
        return transDailyStaticRepository.save(list);
    }

    @Transactional
    public TransDailyStatic getTodayPaymentStatic(String merchantId, String ccy) {
        return transDailyStaticRepository.queryTodaySumPayment(merchantId, ccy);
    }

    @Transactional
    public TransDailyStatic getTodayInvoiceStatic(String merchantId, String ccy) {
        return transDailyStaticRepository.queryTodaySumInvoice(merchantId, ccy);
    }

    @Transactional
    public List<TransDailyStatic> get2WeeksRefundStatic(String merchantId) {
        return transDailyStaticRepository.query2WeeksSumRefund(merchantId);
    }

    @Transactional
    public List<TransDailyStatic> get2WeeksRefundStatic() {
        // Both limits are read from configuration on every call, and a row is kept when either
        // limit is strictly exceeded. With a count limit of 5, a merchant with 6 refunds is kept
        // even if its amount is under the amount limit, while one with exactly 5 refunds and a
        // small amount is dropped.
        double amt = Double.valueOf(configurationMapper.getConfigByKey("RefundStatAmtLimit").getSvalue());
        int count = Integer.valueOf(configurationMapper.getConfigByKey("RefundStatCountLimit").getSvalue());
        List<TransDailyStatic>  queryResult = transDailyStaticRepository.query2WeeksSumRefund();
        return queryResult.stream().filter(t -> (t.getCount() > count || t.getPayAmount().doubleValue() > amt)).collect(Collectors.toList());
    }

    @Transactional
    public List<TransDailyStatic> getTransDailyStatics() {
        List<TransDailyStatic>  result = new ArrayList<>();
        List<TransDailyStatic>  temp =  transDailyStaticRepository.queryAll();
        // The copies drop the query's row-counter ids, so saving them through addTransDailyStatics
        // inserts new rows with generated ids.
        temp.forEach(t -> result.add(new TransDailyStatic(t)));
        return result;
    }
}
