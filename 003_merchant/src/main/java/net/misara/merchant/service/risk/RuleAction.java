/*
 * Runs a merchant risk check on one order. Each constant fetches its rule through RuleQuery, reads
 * running totals from the shared TransDailyStaticService, adds the current order and compares the
 * result with the rule's limits, which are stored as strings and parsed on each call. Checks run
 * in a fixed order and stop at the first failure, which sets success to false with that rule's
 * message; an order that passes every check returns the result created at the start.
 */
package net.misara.merchant.service.risk;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import net.misara.common.model.RuleRefund;
import net.misara.common.model.RuleTransaction;
import net.misara.common.model.TransactionOrder;
import net.misara.common.risk.rule.transaction.TransDailyStatic;
import net.misara.common.risk.rule.transaction.TransDailyStaticService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Merchant Rule Action impl
 */
public enum RuleAction {

  /**
   * Checks, in order, the allowed payment method, the number of recorded refunds plus this one,
   * and the same-currency refunded amount plus this order's amount.
   */
  refundRule {
    @Override
    public RuleResult processRule(TransactionOrder order) {
      RuleResult result = new RuleResult(true);

      // The cast relies on RuleQuery.refundRule returning a RuleRefund for this order.
      RuleRefund rule = (RuleRefund) RuleQuery.refundRule.getRule(order);

      // check refund static rule
      logger.info("query refund static with=" + String.valueOf(order.getOrganisationId()));
      // Statistics are fetched before the payment-method check, even when that check returns
      // first.
      List<TransDailyStatic> transDailyStatics = transDailyStaticService.get2WeeksRefundStatic(String.valueOf(order.getOrganisationId()));

      // Check valid payment
      if (!rule.getValidPaymethod().contains(order.getPaymentMethod().toLowerCase())) {
        // Reached when the lowercased payment method is not contained in the rule's valid value,
        // so the rule must hold lowercase names to match.
        result.setSuccess(false);
        // Each failure returns at once, so only one message is set per call; the comma join keeps
        // any earlier message.
        if (result.getMsg().isEmpty()) {
          result.setMsg(rule.getValidPaymethodMsg());
        } else {
          result.setMsg(result.getMsg() + ", " + rule.getValidPaymethodMsg());
        }

        logger.error("refund valid payment rule check failed with msg=" + result.getMsg());
        return result;
      }

      if (transDailyStatics.isEmpty()) {
        logger.info("haven't got any monthly refund transDailyStatic for " + String.valueOf(order.getOrganisationId()));
      } else {
        transDailyStatics.forEach(f -> {
          logger.info("got monthly refund static=" + f.toString());
        });
      }

      // Check monthly refund count limit
      int count = transDailyStatics.stream().mapToInt(f -> f.getCount()).sum() + 1;
      // The +1 counts this refund: with 3 refunds recorded and a limit of 3, count is 4 and the
      // refund is rejected.
      if (count > Integer.valueOf(rule.getMonthlyCountLimit())) {
        result.setSuccess(false);
        if (result.getMsg().isEmpty()) {
          result.setMsg(rule.getMonthlyCountLimitMsg());
        } else {
          result.setMsg(result.getMsg() + ", " + rule.getMonthlyCountLimitMsg());
        }

        logger.error("refund could limit rule check failed with msg=" + result.getMsg());
        return result;
      }

      // Monthly refund amount
      BigDecimal totalAmt = new BigDecimal(0);
      // Only statistics in the order's currency, compared case-insensitively, feed the amount
      // total, while the count above uses all currencies.
      List<TransDailyStatic> tcForOrderCcys = transDailyStatics.stream().filter(t -> t.getCcy().equalsIgnoreCase(order.getCurrency())).collect(Collectors.toList());
      if (tcForOrderCcys.isEmpty()) {
        // first time refund
        totalAmt = order.getAmount();
      } else {
        // Recorded amounts are summed as doubles and the order amount is added, e.g. 100.50 and
        // 20.25 recorded plus a 30 refund gives 150.75 to compare with the amount limit.
        double sum = tcForOrderCcys.stream().mapToDouble(f -> f.getPayAmount().doubleValue()).sum();

        totalAmt = new BigDecimal(sum).add(order.getAmount());
      }

      if (totalAmt.doubleValue() > Double.valueOf(rule.getMonthlyAmountLimit())) {
        result.setSuccess(false);
        if (result.getMsg().isEmpty()) {
          result.setMsg(rule.getMonthlyAmountLimitMsg());
        } else {
          result.setMsg(result.getMsg() + ", " + rule.getMonthlyAmountLimitMsg());
        }

        logger.error("refund total amount rule check failed with msg=" + result.getMsg());
        return result;
      }

      return result;
    }
  },

  /**
   * Checks the order's amount against the per-order down and up limits, then today's pay amount
   * and trade count, including this order, against the daily limits; a limit of "*" skips that
   * check.
   */
  paymentRule {
    @Override
    public RuleResult processRule(TransactionOrder order) {
      RuleResult result = new RuleResult(true);

      RuleTransaction rule = (RuleTransaction) RuleQuery.transactionRule.getRule(order);

      // The lower bound is inclusive: with a down limit of 10, an amount of 5 fails and 10 passes.
      if (!rule.getDownLimit().equals("*") && order.getAmount().doubleValue() < Double.valueOf(rule.getDownLimit())) {
        result.setSuccess(false);
        if (result.getMsg().isEmpty()) {
          result.setMsg(rule.getDownMsg());
        } else {
          result.setMsg(result.getMsg() + ", " + rule.getDownMsg());
        }

        logger.error("transaction rule check failed with msg=" + result.getMsg());
        return result;
      }

      // The upper bound is inclusive too: an amount equal to the up limit passes.
      if (!rule.getUpLimit().equals("*") && order.getAmount().doubleValue() > Double.valueOf(rule.getUpLimit())) {
        result.setSuccess(false);
        if (result.getMsg().isEmpty()) {
          result.setMsg(rule.getUpMsg());
        } else {
          result.setMsg(result.getMsg() + ", " + rule.getUpMsg());
        }

        logger.error("transaction rule check failed with msg=" + result.getMsg());
        return result;
      }

      // check transaction static
      logger.info("query transaction static with=" + String.valueOf(order.getOrganisationId()) + ", " + order.getCurrency());
      // Null means no trade has been recorded today for this organisation and currency.
      TransDailyStatic transDailyStatic = transDailyStaticService.getTransDailyStatic(order);

      if (null == transDailyStatic) {
        logger.info("haven't got any today's transDailyStatic, means this trade is the first one of today for " + String.valueOf(order.getOrganisationId()) + ", " + order.getCurrency());
      } else {
        logger.info("got today's transaction static=" + transDailyStatic.toString());
      }

      BigDecimal totalAmt = new BigDecimal(0);
      int count = 0;

      // With no statistic, this order alone makes up the day; otherwise, e.g. 900 already paid in
      // 4 trades plus a 200 order gives 1100 and 5.
      if (null == transDailyStatic) {
        totalAmt = order.getPayAmount();
        count = 1;
      } else {
        totalAmt = transDailyStatic.getPayAmount().add(order.getPayAmount());
        count = transDailyStatic.getCount() + 1;
      }

      if (!rule.getDailyLimit().equals("*") && totalAmt.doubleValue() > Double.valueOf(rule.getDailyLimit())) {
        result.setSuccess(false);
        if (result.getMsg().isEmpty()) {
          result.setMsg(rule.getDailyLimitMsg());
        } else {
          result.setMsg(result.getMsg() + ", " + rule.getDailyLimitMsg());
        }

        logger.error("transaction rule check failed with msg=" + result.getMsg());
        return result;
      }

      // A count equal to the daily count limit passes; one more is rejected.
      if (!rule.getDailyCountLimit().equals("*") && count > Integer.valueOf(rule.getDailyCountLimit())) {
        result.setSuccess(false);
        if (result.getMsg().isEmpty()) {
          result.setMsg(rule.getDailyCountLimitMsg());
        } else {
          result.setMsg(result.getMsg() + ", " + rule.getDailyCountLimitMsg());
        }
        logger.error("transaction rule check failed with msg=" + result.getMsg());
        return result;
      }

      return result;
    }
  };

  /**
   * Each enum constant gets this field when the enum class initialises, so it keeps whatever
   * getInstance returned at that moment.
   */
  TransDailyStaticService transDailyStaticService = TransDailyStaticService.getInstance();

  private static final Logger logger = LoggerFactory.getLogger(RuleAction.class);

  /**
   * Callers pass a filled TransactionOrder and read the success flag and message from the returned
   * RuleResult.
   */
  public abstract RuleResult processRule(TransactionOrder order);
}
