/*
 * Lists payment channels, each with a numeric code, an upper-case flag and a payment name, and
 * resolves a constant by code, by flag or through a code-keyed map. Two channels, BAMBORA and DD,
 * share the payment name "directDebitPayment". String lookups treat "onlineBank" as PAYEASE.
 */
package net.misara.common.domain;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public enum PaymentType {

  PAYEASE(0, "PAYEASE", "payeasePayment"),
  ALIPAY(1, "ALIPAY", "aliPayPayment"),
  WECHAT(2, "WECHAT", "wechatPayment"),
  JDPAY(3, "JDPAY", "jdpayPayment"),
  BAIDUPAY(4, "BAIDUPAY", "baidupayPayment"),
  FLO2CASH(5, "FLO2CASH", "flo2cashPayment"),
  UNIONPAY(6, "UNIONPAY", "unionPayment"),
  MISARA(7, "MISARA", "misaraPayment"),
  BAMBORA(8, "BAMBORA", "directDebitPayment"),
  DD(9, "DD", "directDebitPayment"),
  POLIPAY(10, "POLIPAY", "poliPayment"),
  NZBANK(11, "NZBANK", "nzbankPayment"),
  POLIPAY_APP(12, "POLIPAY_APP", "poliAppPayment"),
  UPI_QR_CODE(13, "UPI_QR_CODE", "upiQrCodePayment"),
  AZUPAY(14, "AZUPAY", "azupayPayment"),
  UPI_UPOP(15, "UPI_UPOP", "upiUpopPayment"),
  COIN_PAYMENTS(16, "COIN_PAYMENTS", "coinPaymentsPayment"),
  ;

  private int code;
  private String flag;
  private String payment;

  PaymentType(int code, String flag, String payment) {
    this.code = code;
    this.flag = flag;
    this.payment = payment;
  }

  /**
   * Lower-cases only the flag, so equalWith("wechat") is true but equalWith("WECHAT") is false.
   */
  public boolean equalWith(String type) {
    return flag.toLowerCase().equals(type);
  }

  /**
   * Each call returns a new HashMap keyed by code; the codes are distinct, so it holds one entry
   * per constant.
   */
  public static Map<Integer, PaymentType> getEnumMap() {

    PaymentType[] enums = PaymentType.values();
    Map<Integer, PaymentType> m = new HashMap<Integer, PaymentType>();
    int c = PaymentType.values().length;

    for (int i = 0; i < c; i++) {
      m.put(enums[i].code, enums[i]);
    }
    return m;
  }

  /**
   * A negative code, or one past the last constant such as 17, returns null.
   */
  public static PaymentType getEnum(int code) {

    PaymentType[] enums = PaymentType.values();

    int c = PaymentType.values().length;

    // codes follow declaration order, so the index is the code
    for (int i = 0; i < c; i++) {
      if (i == code) {
        return enums[i];
      }
    }
    return null;
  }

  /**
   * Upper-cases the argument before an exact compare, so "alipay" returns ALIPAY and "onlinebank"
   * returns PAYEASE; a null argument throws NullPointerException.
   */
  public static PaymentType getEnum(String desc) {
    // "onlineBank" is an alias for PAYEASE
    if (desc.equalsIgnoreCase("onlineBank")) {
      desc = "PAYEASE";
    }
    PaymentType[] enums = PaymentType.values();

    int c = PaymentType.values().length;

    for (int i = 0; i < c; i++) {
      if (enums[i].flag.equals(desc.toUpperCase())) {
        return enums[i];
      }
    }
    return null;
  }

  /**
   * Compares with equalsIgnoreCase instead of upper-casing the argument; the onlineBank alias and
   * the null behaviour are the same as in getEnum(String).
   */
  public static PaymentType getEnumIgnoreCase(String desc){
    if (desc.equalsIgnoreCase("onlineBank")) {
      desc = "PAYEASE";
    }
    PaymentType[] enums = PaymentType.values();

    int c = PaymentType.values().length;

    for (int i = 0; i < c; i++) {
      if (enums[i].flag.equalsIgnoreCase(desc)) {
        return enums[i];
      }
    }
    return null;
  }

  /**
   * Walks the constants rather than the set, so flags come out in declaration order whatever the
   * set's own order; an empty set gives an empty list.
   */
  public static List<String> getFlags(Set<PaymentType> paymentTypeSet) {
    List<String> list = new ArrayList<String>();
    for (PaymentType type : PaymentType.values()) {
      if (paymentTypeSet.contains(type)) {
        list.add(type.getFlag());
      }
    }
    return list;
  }

  public int getCode() {
    return code;
  }

  /**
   * The setters change the shared constant, so a changed code or flag affects getEnum, getEnumMap
   * and equalWith for every caller.
   */
  public void setCode(int code) {
    this.code = code;
  }

  public String getFlag() {
    return flag;
  }

  public void setFlag(String flag) {
    this.flag = flag;
  }

  public String getPayment() {
    return payment;
  }

  public void setPayment(String payment) {
    this.payment = payment;
  }
}
