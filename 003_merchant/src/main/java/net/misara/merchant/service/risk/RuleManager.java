/*
 * Holds the rule mappers as a Spring component and exposes itself through a static accessor, so
 * the RuleQuery and RuleAction enums can reach them. getInstance returns null until initialise has
 * run after injection. checkRuleForInvoice builds an invoice order from its arguments and runs it
 * through the payment rule.
 */
package net.misara.merchant.service.risk;

import java.math.BigDecimal;

import javax.annotation.PostConstruct;

import net.misara.common.domain.CurrencyType;
import net.misara.common.domain.TransactionTypeEnum;
import net.misara.common.model.TransactionOrder;
import net.misara.common.risk.rule.transaction.TransDailyStaticService;
import net.misara.merchant.repository.RuleRefundMapper;
import net.misara.merchant.repository.RuleTransactionMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RuleManager {

  private static final Logger logger = LoggerFactory.getLogger(RuleManager.class);

  @Autowired
  TransDailyStaticService transDailyStaticService;

  @Autowired
  RuleRefundMapper ruleRefundMapper;

  @Autowired
  RuleTransactionMapper ruleTransactionMapper;

  private static RuleManager me = null;

  public static RuleManager getInstance() {
    return me;
  }

  @PostConstruct
  public void initialise() {
    // Only the first initialised instance is kept; later instances leave the static reference
    // unchanged.
    if (me == null) {
      me = this;
    }
  }

  /**
   * Uses payment method "any" and the invoice type in the rule lookup, and sets the amount as both
   * amount and payAmount, because paymentRule checks the first against the per-order bounds and
   * the second against the daily totals.
   */
  public RuleResult checkRuleForInvoice(Integer orgId, BigDecimal amount, Integer currency) {
    TransactionOrder order = new TransactionOrder();
    order.setPaymentMethod("any");
    // Converts the numeric currency code to the English description that the rule lookup and the
    // statistics query use.
    order.setCurrency(CurrencyType.getEnumDescEng(currency));
    order.setAmount(amount);
    order.setOrganisationId(orgId);
    order.setType(TransactionTypeEnum.Invoice.getDesc());
    order.setPayAmount(amount);

    logger.info("check transaction rule for invoice[orgId=" + orgId + ", amount=" + amount + ", currency=" + currency + "]");

    return RuleAction.paymentRule.processRule(order);
  }
}
