/*
 * Works out a transaction fee reward per entry that the mapper returns for the reward month. For
 * each entry it parses that entry's tier rules from JSON and collects the matching wallets. It
 * then sums the wallets' valid amount and count within the month window. The first tier that
 * passes the threshold test gives a negated fee amount rounded to two decimals.
 */
package net.misara.merchant.service;

import com.google.gson.Gson;

import io.vavr.control.Option;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import net.misara.merchant.model.TransactionFeeRewardReport;
import net.misara.merchant.model.TransactionFeeTierRuleDetail;
import net.misara.merchant.repository.TransactionFeeRewardMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class TransactionFeeRewardService {


    private static final Logger log = LoggerFactory.getLogger(TransactionFeeRewardService.class);

    final TransactionFeeRewardMapper transactionFeeRewardMapper;

    public TransactionFeeRewardService(TransactionFeeRewardMapper transactionFeeRewardMapper) {
        this.transactionFeeRewardMapper = transactionFeeRewardMapper;
    }

    // The reward month is the month of the day 15 days before now
    List<TransactionFeeRewardReport> generateReward() {
        ZonedDateTime typicalDay = ZonedDateTime.now().minusDays(15);
        String rewardMonth = typicalDay.format(DateTimeFormatter.ofPattern("yyyyMM"));
        // The window runs from the first of the reward month to the first of the next month, and
        // both ends carry a literal 00:00:00 time. If the day is the 31st, plusMonths clamps it to
        // a shorter month's last day before withDayOfMonth(1) is applied, so the end is still the
        // next month's first day.
        String beginTime = typicalDay.withDayOfMonth(1).format(DateTimeFormatter.ofPattern("yyyy-MM-dd 00:00:00"));
        String endTime = typicalDay.plusMonths(1).withDayOfMonth(1).format(DateTimeFormatter.ofPattern("yyyy-MM-dd 00:00:00"));
        Gson gson = new Gson();
        io.vavr.collection.List.ofAll(
            transactionFeeRewardMapper.getAllValidOrganisationId(rewardMonth))
            .map(it -> {
                // The entry's string value leads to a rule JSON, which becomes an array of tiers.
                // A null string or a missing rule gives an empty list, so no tier is found and the
                // fee is null.
                io.vavr.collection.List<TransactionFeeTierRuleDetail> rules = (io.vavr.collection.List) Option.of(it.getStringValue())
                    .map(transactionFeeRewardMapper::getRuleByCurrency)
                    .flatMap(Option::of)
                    .map(i -> gson.fromJson(i, TransactionFeeTierRuleDetail[].class))
                    .map(io.vavr.collection.List::of)
                    .getOrElse(io.vavr.collection.List.empty());

                // Uses the same string value that chose the rule, plus the long value narrowed to
                // int.
                List<String> walletList = transactionFeeRewardMapper.getAllWalletCodesByOrgIdAndCurrency(it.getStringValue(), it.getLongValue().intValue());

                BigDecimal amount = transactionFeeRewardMapper.getAllValidAmountFromWallets(walletList,beginTime,endTime);

                Number count = transactionFeeRewardMapper.getAllValidCountFromWallets(walletList,beginTime,endTime);

                // first tier whose number of met conditions reaches the required relation (default 2)
                BigDecimal feeAmount = rules.dropUntil(i -> (i.getAmount().compareTo(amount)>0?1:0) +
                    (Option.of(i.getCountTransaction()).filter(c -> c > count.longValue()).isDefined()?1:0) >=
                    Option.of(i.getRelation()).getOrElse(2) )
                    .peekOption().map(TransactionFeeTierRuleDetail::getRate)
                    .flatMap(Option::of)
                    .map(amount::multiply)
                    .map(i -> i.add(transactionFeeRewardMapper.getAllTransactionFeeAmount(walletList,beginTime,endTime)))
                    .map(BigDecimal::negate)
                    .map(i->i.setScale(2, RoundingMode.HALF_UP))
                    .getOrNull();
                return it;
            });
        return new ArrayList<>();
    }

}
