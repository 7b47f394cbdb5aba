/*
 * Names four operation behaviours, each with a numeric code and a matching string flag, and finds
 * a constant by its flag.
 */
package net.misara.common.domain;

public enum OperationBehavior {
  CHANGED(0,"CHANGED"),
  DISABLED(1,"DISABLED"),
  CREATED(2,"CREATED"),
  FINISHED(3,"FINISHED"),;
  OperationBehavior(int code,String flag){
    this.code = code;
    this.flag = flag;
  }

  private int code;
  private String flag;

  public int getCode() {
    return code;
  }

  /**
   * The setters change the shared constant, so every later getEnum or getter call sees the new
   * value.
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
   * Matches flags exactly and case-sensitively: "CREATED" returns CREATED, while "created" or null
   * returns null.
   */
  public static OperationBehavior getEnum(String desc) {

    OperationBehavior[] enums = OperationBehavior.values();

    int c = OperationBehavior.values().length;

    for (int i = 0; i < c; i++) {
      if (enums[i].getFlag().equals(desc)) {
        return enums[i];
      }
    }
    return null;
  }
}
