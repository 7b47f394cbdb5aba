/*
 * Gives three currency constants the fixed numeric ids 1, 6 and 14.
 */
package net.misara.common.domain;

public enum PayeasyMoneyType {

  USD(1),
  AUD(6),
  NZD(14);

  private Integer id;

  PayeasyMoneyType(Integer id) {
    this.id = id;
  }

  public Integer getId() {
    return id;
  }

}
