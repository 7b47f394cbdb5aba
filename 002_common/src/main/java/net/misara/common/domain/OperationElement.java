/*
 * Names nine elements, each with a numeric code and a display flag, and finds a constant by its
 * flag.
 */
package net.misara.common.domain;

public enum OperationElement {
  /**
   * Flags can differ from constant names: BANK uses "BANK ACCOUNT" and PERSONAL uses "PERSONAL
   * INFORMATION".
   */
  BANK(0, "BANK ACCOUNT"),
  WALLET(1, "WALLET"),
  PERSONAL(2, "PERSONAL INFORMATION"),
  ORGANISATION(3, "ORGANISATION"),
  USER(4,"USER"),
  TRASACTIONORDER(5,"TRASACTIONORDER"),
  PASSWORD(6,"PASSWORD"),
  REFUND(7,"REFUND"),
  WITHDRAW(8,"WITHDRAW");

  OperationElement(int code, String flag) {
    this.code = code;
    this.flag = flag;
  }

  private int code;

  private String flag;

  public int getCode() {
    return code;
  }

  /**
   * The setters change the shared constant, which alters what getEnum matches for every caller.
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

  /**
   * Matches flags exactly, so getEnum("BANK ACCOUNT") returns BANK while "BANK" or null returns
   * null.
   */
  public static OperationElement getEnum(String desc) {

    OperationElement[] enums = OperationElement.values();

    int c = OperationElement.values().length;

    for (int i = 0; i < c; i++) {
      if (enums[i].getFlag().equals(desc)) {
        return enums[i];
      }
    }
    return null;
  }

}
