/*
 * Pairs five constants with short letter tags and numeric codes, and finds a constant from its
 * tag.
 */
package net.misara.common.domain;

public enum OrderIdTagEnum {
  INVOICE(0,"I"),
  PAY(1,"P"),
  WITHDRAW(2,"W"),
  SETTLE(3,"S"),
  REFUND(4, "RF");


  OrderIdTagEnum(int code, String flag) {
    this.code = code;
    this.flag = flag;
  }

  private int code;

  private String flag;

  public int getCode() {
    return code;
  }

  public void setCode(int code) {
    this.code = code;
  }

  public String getFlag() {
    return flag;
  }

  /**
   * Changing a flag here changes the shared constant and therefore what getEnum finds.
   */
  public void setFlag(String flag) {
    this.flag = flag;
  }

  /**
   * Compares tags exactly, so "RF" returns REFUND, while "rf", "R" or null return null.
   */
  public static OrderIdTagEnum getEnum(String desc) {

    OrderIdTagEnum[] enums = OrderIdTagEnum.values();

    int c = OrderIdTagEnum.values().length;

    for (int i = 0; i < c; i++) {
      if (enums[i].getFlag().equals(desc)) {
        return enums[i];
      }
    }
    return null;
  }
}
