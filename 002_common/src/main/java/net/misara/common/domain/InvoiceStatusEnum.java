/*
 * Defines five invoice statuses with codes 0 to 4 and lowercase descriptions, resolves a code to a
 * status or its description, and lists them all as a map.
 */
package net.misara.common.domain;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public enum InvoiceStatusEnum {


  SENT(0, "sent"),

  PENDING(1, "pending"),

  PAID(2, "paid"),

  SUCCESS(3, "success"),

  CANCELED(4, "canceled");

  private Integer code;
  private String desc;

  InvoiceStatusEnum(Integer code, String desc) {
    this.code = code;
    this.desc = desc;
  }

  public Integer getCode() {
    return code;
  }

  public String getDesc() {
    return desc;
  }

  /**
   * Changes the code on the shared constant, so every lookup and every map built afterwards sees
   * the new value.
   */
  public void setCode(Integer code) {
    this.code = code;
  }


  /**
   * Returns the description of the first constant whose code matches, or null if none does;
   * getStatus below does the same scan but returns the constant itself.
   */
  public static String getEnumDesc(Integer id) {

    InvoiceStatusEnum[] enums = InvoiceStatusEnum.values();

    int c = InvoiceStatusEnum.values().length;

    for (int i = 0; i < c; i++) {
      if (enums[i].code == id) {
        return enums[i].desc;
      }
    }
    return null;
  }

  public static InvoiceStatusEnum getStatus(Integer id) {

    InvoiceStatusEnum[] enums = InvoiceStatusEnum.values();

    int c = InvoiceStatusEnum.values().length;

    for (int i = 0; i < c; i++) {
      if (enums[i].code == id) {
        return enums[i];
      }
    }
    return null;
  }


  /**
   * Returns a new HashMap from code to description on each call, so a caller can change it without
   * affecting the enum.
   */
  public static Map<Integer, String> getAllStatus() {
    Map<Integer, String> result  = new HashMap<>();
    for(InvoiceStatusEnum item: Arrays.asList(InvoiceStatusEnum.values())){
      result.put(item.getCode(), item.getDesc());
    }
    return result;
  }
}
