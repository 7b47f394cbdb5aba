/*
 * Holds one transaction rule. It has four match keys (merchant, transaction type, payment method,
 * currency), each either a concrete value or the wildcard "*". It also has three pairs of limit
 * value and message, a daily count limit, and an alert threshold, all stored as Strings. Through
 * the Rule interface, getWeight scores how specific the rule is, using only the four match keys.
 * The object is a mutable bean filled through setters. equals, hashCode and toString cover all
 * fourteen fields, id included, so two rules with identical content but different ids are not
 * equal.
 */
package net.misara.common.model;

import net.misara.common.domain.Rule;

public class RuleTransaction implements Rule  {
  /**
   * Compared in equals and mixed into hashCode like every other field, so changing it while the
   * object sits in a hash-based collection leaves it filed under a stale hash.
   */
  private Long id;
  /**
   * Match key read by getWeight; any value other than the literal "*" adds 32 to the weight.
   */
  private String merchantId;
  /**
   * Match key read by getWeight; any value other than "*" adds 24.
   */
  private String tranType;
  /**
   * Match key read by getWeight; any value other than "*" adds 16.
   */
  private String payMethod;
  /**
   * Match key read by getWeight; any value other than "*" adds 8, the smallest share.
   */
  private String ccy;

  /**
   * Limit values are held as text. Nothing in this class parses them or compares them numerically,
   * so any string, including empty or null, is accepted.
   */
  private String downLimit;
  private String downMsg;

  private String dailyLimit;
  private String dailyLimitMsg;

  private String dailyCountLimit;
  private String dailyCountLimitMsg;

  private String upLimit;
  private String upMsg;

  /**
   * Stored as a String without validation, like the limits; it plays no part in getWeight.
   */
  private String alertThreshold;


  /**
   * Every field that is not the wildcard "*" adds to the weight, so more specific rules weigh more.
   */
  @Override
  public int getWeight() {
    // Example: merchantId "M1", tranType "*", payMethod "*" and ccy "USD" gives 32 + 8 = 40. All
    // four concrete gives the maximum of 80, and all four "*" gives 0.
    int wei = 0;
    // equals is called on the field rather than on the literal "*", so all four match keys must be
    // non-null before getWeight runs; a null key throws NullPointerException here.
    if (! ccy.equals("*")) {
      wei += 8;
    }
    if (! payMethod.equals("*")) {
      wei += 16;
    }
    // The weights overlap: a concrete payMethod plus ccy (16 + 8) scores the same 24 as a concrete
    // tranType alone. Two differently shaped rules can therefore tie, and the weight by itself
    // cannot order them.
    if (! tranType.equals("*")) {
      wei += 24;
    }
    // The merchant weight of 32 beats any other single key. Three concrete non-merchant keys (8 +
    // 16 + 24 = 48) still outweigh a rule that fixes only the merchant (32).
    if (! merchantId.equals("*")) {
      wei += 32;
    }
    return wei;
  }

  public Long getId() {
    return id;
  }

  public String getMerchantId() {
    return merchantId;
  }

  public String getTranType() {
    return tranType;
  }

  public String getPayMethod() {
    return payMethod;
  }

  public String getCcy() {
    return ccy;
  }

  public String getDownLimit() {
    return downLimit;
  }

  public String getDownMsg() {
    return downMsg;
  }

  public String getDailyLimit() {
    return dailyLimit;
  }

  public String getDailyLimitMsg() {
    return dailyLimitMsg;
  }

  public String getDailyCountLimit() {
    return dailyCountLimit;
  }

  public String getDailyCountLimitMsg() {
    return dailyCountLimitMsg;
  }

  public String getUpLimit() {
    return upLimit;
  }

  public String getUpMsg() {
    return upMsg;
  }

  public String getAlertThreshold() {
    return alertThreshold;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public void setMerchantId(String merchantId) {
    this.merchantId = merchantId;
  }

  public void setTranType(String tranType) {
    this.tranType = tranType;
  }

  public void setPayMethod(String payMethod) {
    this.payMethod = payMethod;
  }

  public void setCcy(String ccy) {
    this.ccy = ccy;
  }

  public void setDownLimit(String downLimit) {
    this.downLimit = downLimit;
  }

  public void setDownMsg(String downMsg) {
    this.downMsg = downMsg;
  }

  public void setDailyLimit(String dailyLimit) {
    this.dailyLimit = dailyLimit;
  }

  public void setDailyLimitMsg(String dailyLimitMsg) {
    this.dailyLimitMsg = dailyLimitMsg;
  }

  public void setDailyCountLimit(String dailyCountLimit) {
    this.dailyCountLimit = dailyCountLimit;
  }

  public void setDailyCountLimitMsg(String dailyCountLimitMsg) {
    this.dailyCountLimitMsg = dailyCountLimitMsg;
  }

  public void setUpLimit(String upLimit) {
    this.upLimit = upLimit;
  }

  public void setUpMsg(String upMsg) {
    this.upMsg = upMsg;
  }

  public void setAlertThreshold(String alertThreshold) {
    this.alertThreshold = alertThreshold;
  }

  @Override
  public boolean equals(final Object o) {
    // A same-reference match returns at once. The instanceof check rejects null and foreign types
    // before any cast is attempted.
    if (o == this) return true;
    if (!(o instanceof RuleTransaction)) return false;
    final RuleTransaction other = (RuleTransaction) o;
    // Asking the other object's canEqual keeps equality symmetric if a subclass overrides canEqual
    // to refuse plain RuleTransaction instances.
    if (!other.canEqual((Object) this)) return false;
    final Object this$id = this.getId();
    final Object other$id = other.getId();
    // Each field test is null-safe: two nulls count as a match, while a null against a value is a
    // mismatch.
    if (this$id == null ? other$id != null : !this$id.equals(other$id)) return false;
    final Object this$merchantId = this.getMerchantId();
    final Object other$merchantId = other.getMerchantId();
    if (this$merchantId == null ? other$merchantId != null : !this$merchantId.equals(other$merchantId))
      return false;
    final Object this$tranType = this.getTranType();
    final Object other$tranType = other.getTranType();
    if (this$tranType == null ? other$tranType != null : !this$tranType.equals(other$tranType)) return false;
    final Object this$payMethod = this.getPayMethod();
    final Object other$payMethod = other.getPayMethod();
    if (this$payMethod == null ? other$payMethod != null : !this$payMethod.equals(other$payMethod)) return false;
    final Object this$ccy = this.getCcy();
    final Object other$ccy = other.getCcy();
    if (this$ccy == null ? other$ccy != null : !this$ccy.equals(other$ccy)) return false;
    final Object this$downLimit = this.getDownLimit();
    final Object other$downLimit = other.getDownLimit();
    if (this$downLimit == null ? other$downLimit != null : !this$downLimit.equals(other$downLimit)) return false;
    final Object this$downMsg = this.getDownMsg();
    final Object other$downMsg = other.getDownMsg();
    if (this$downMsg == null ? other$downMsg != null : !this$downMsg.equals(other$downMsg)) return false;
    final Object this$dailyLimit = this.getDailyLimit();
    final Object other$dailyLimit = other.getDailyLimit();
    if (this$dailyLimit == null ? other$dailyLimit != null : !this$dailyLimit.equals(other$dailyLimit))
      return false;
    final Object this$dailyLimitMsg = this.getDailyLimitMsg();
    final Object other$dailyLimitMsg = other.getDailyLimitMsg();
    if (this$dailyLimitMsg == null ? other$dailyLimitMsg != null : !this$dailyLimitMsg.equals(other$dailyLimitMsg))
      return false;
    final Object this$dailyCountLimit = this.getDailyCountLimit();
    final Object other$dailyCountLimit = other.getDailyCountLimit();
    if (this$dailyCountLimit == null ? other$dailyCountLimit != null : !this$dailyCountLimit.equals(other$dailyCountLimit))
      return false;
    final Object this$dailyCountLimitMsg = this.getDailyCountLimitMsg();
    final Object other$dailyCountLimitMsg = other.getDailyCountLimitMsg();
    if (this$dailyCountLimitMsg == null ? other$dailyCountLimitMsg != null : !this$dailyCountLimitMsg.equals(other$dailyCountLimitMsg))
      return false;
    final Object this$upLimit = this.getUpLimit();
    final Object other$upLimit = other.getUpLimit();
    if (this$upLimit == null ? other$upLimit != null : !this$upLimit.equals(other$upLimit)) return false;
    final Object this$upMsg = this.getUpMsg();
    final Object other$upMsg = other.getUpMsg();
    if (this$upMsg == null ? other$upMsg != null : !this$upMsg.equals(other$upMsg)) return false;
    final Object this$alertThreshold = this.getAlertThreshold();
    final Object other$alertThreshold = other.getAlertThreshold();
    if (this$alertThreshold == null ? other$alertThreshold != null : !this$alertThreshold.equals(other$alertThreshold))
      return false;
    // Reaching this point means all fourteen fields, id included, matched.
    return true;
  }

  /**
   * Subclasses that add state can override this to return false for plain RuleTransaction objects,
   * so equals fails in both directions.
   */
  protected boolean canEqual(final Object other) {
    return other instanceof RuleTransaction;
  }

  @Override
  public int hashCode() {
    // The hash starts at 1. For each field in declaration order it multiplies by 59 and adds that
    // field's hash, or 43 for null. It reads exactly the fields equals compares, so equal objects
    // hash equal. With every field null: 1*59+43 = 102, then 102*59+43 = 6061, and so on; the int
    // arithmetic wraps on overflow.
    final int PRIME = 59;
    int result = 1;
    final Object $id = this.getId();
    result = result * PRIME + ($id == null ? 43 : $id.hashCode());
    final Object $merchantId = this.getMerchantId();
    result = result * PRIME + ($merchantId == null ? 43 : $merchantId.hashCode());
    final Object $tranType = this.getTranType();
    result = result * PRIME + ($tranType == null ? 43 : $tranType.hashCode());
    final Object $payMethod = this.getPayMethod();
    result = result * PRIME + ($payMethod == null ? 43 : $payMethod.hashCode());
    final Object $ccy = this.getCcy();
    result = result * PRIME + ($ccy == null ? 43 : $ccy.hashCode());
    final Object $downLimit = this.getDownLimit();
    result = result * PRIME + ($downLimit == null ? 43 : $downLimit.hashCode());
    final Object $downMsg = this.getDownMsg();
    result = result * PRIME + ($downMsg == null ? 43 : $downMsg.hashCode());
    final Object $dailyLimit = this.getDailyLimit();
    result = result * PRIME + ($dailyLimit == null ? 43 : $dailyLimit.hashCode());
    final Object $dailyLimitMsg = this.getDailyLimitMsg();
    result = result * PRIME + ($dailyLimitMsg == null ? 43 : $dailyLimitMsg.hashCode());
    final Object $dailyCountLimit = this.getDailyCountLimit();
    result = result * PRIME + ($dailyCountLimit == null ? 43 : $dailyCountLimit.hashCode());
    final Object $dailyCountLimitMsg = this.getDailyCountLimitMsg();
    result = result * PRIME + ($dailyCountLimitMsg == null ? 43 : $dailyCountLimitMsg.hashCode());
    final Object $upLimit = this.getUpLimit();
    result = result * PRIME + ($upLimit == null ? 43 : $upLimit.hashCode());
    final Object $upMsg = this.getUpMsg();
    result = result * PRIME + ($upMsg == null ? 43 : $upMsg.hashCode());
    final Object $alertThreshold = this.getAlertThreshold();
    result = result * PRIME + ($alertThreshold == null ? 43 : $alertThreshold.hashCode());
    return result;
  }

  @Override
  public String toString() {
    // Prints every field by name in declaration order; null fields appear as the text "null".
    return "RuleTransaction(id=" + this.getId() + ", merchantId=" + this.getMerchantId() + ", tranType=" + this.getTranType() + ", payMethod=" + this.getPayMethod() + ", ccy=" + this.getCcy() + ", downLimit=" + this.getDownLimit() + ", downMsg=" + this.getDownMsg() + ", dailyLimit=" + this.getDailyLimit() + ", dailyLimitMsg=" + this.getDailyLimitMsg() + ", dailyCountLimit=" + this.getDailyCountLimit() + ", dailyCountLimitMsg=" + this.getDailyCountLimitMsg() + ", upLimit=" + this.getUpLimit() + ", upMsg=" + this.getUpMsg() + ", alertThreshold=" + this.getAlertThreshold() + ")";
  }
}
