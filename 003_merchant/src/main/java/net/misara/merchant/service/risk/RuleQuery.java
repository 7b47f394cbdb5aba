/*
 * Finds the rule that governs an order. Each constant queries its mapper, reached through the
 * RuleManager singleton, by organisation, type, payment method and currency. It then sorts the
 * matches by weight from highest to lowest and returns the first. Online, SpotPay and StaticPay
 * orders also pass "Payment" as an extra condition, and other types pass null. RuleManager must be
 * initialised first, and an empty match list throws at get(0).
 */
package net.misara.merchant.service.risk;

import java.util.Comparator;
import java.util.List;

import net.misara.common.domain.Rule;
import net.misara.common.domain.TransactionTypeEnum;
import net.misara.common.model.RuleRefund;
import net.misara.common.model.RuleTransaction;
import net.misara.common.model.TransactionOrder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Looks up the highest-weight matching risk rule for an order
 */
enum RuleQuery {

  refundRule {
    @Override
    Rule getRule(TransactionOrder order) {

      String tranPayment = null;
      if (order.getType().equals(TransactionTypeEnum.Online.getDesc())
          || order.getType().equals(TransactionTypeEnum.SpotPay.getDesc())
          || order.getType().equals(TransactionTypeEnum.StaticPay.getDesc())) {
        tranPayment = "Payment";
      }

      List<RuleRefund> rules = RuleManager.getInstance().ruleRefundMapper.getByCondition(order.getOrganisationId(),
          order.getType(), order.getPaymentMethod(), order.getCurrency(), tranPayment);
      // Sorts by descending weight: with weights 1, 5 and 3, the weight-5 rule is picked, and
      // equal weights keep mapper order because List.sort is stable.
      rules.sort(Comparator.comparing(RuleRefund::getWeight).reversed());
      RuleRefund rule = rules.get(0);
      logger.info("Refund order=" + order.getOrderId() + " hit transaction rule=" + rule.getId());
      return rule;
    }
  },

  transactionRule {
    @Override
    Rule getRule(TransactionOrder order) {

      String tranPayment = null;
      if (order.getType().equals(TransactionTypeEnum.Online.getDesc())
          || order.getType().equals(TransactionTypeEnum.SpotPay.getDesc())
          || order.getType().equals(TransactionTypeEnum.StaticPay.getDesc())) {
        tranPayment = "Payment";
      }

      List<RuleTransaction> rules = RuleManager.getInstance().ruleTransactionMapper.getByCondition(order.getOrganisationId(),
          order.getType(), order.getPaymentMethod(), order.getCurrency(), tranPayment);
      // Same ordering as for refunds: the highest-weight transaction rule wins.
      rules.sort(Comparator.comparing(RuleTransaction::getWeight).reversed());
      RuleTransaction rule = rules.get(0);
      logger.info("Transaction order=" + order.getOrderId() + " hit transaction rule=" + rule.getId());
      return rule;
    }
  };

  private static final Logger logger = LoggerFactory.getLogger(RuleQuery.class);

  abstract Rule getRule(TransactionOrder order);
}
