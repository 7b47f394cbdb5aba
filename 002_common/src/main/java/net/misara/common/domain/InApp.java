/*
 * Classifies a value as NO, YES or UNKNOWN, either from a numeric id or from a transaction source
 * string.
 */
package net.misara.common.domain;

import org.apache.commons.lang.StringUtils;

public enum InApp {

  NO(0),
  YES(1),
  UNKNOWN(-1);

  private Integer id;

  InApp(Integer id) {
    this.id = id;
  }

  public Integer getId() {
    return id;
  }

  /**
   * Any id other than 0, 1 or -1, including null, falls through to UNKNOWN, so this never returns
   * null.
   */
  public static InApp getInApp(Integer id) {
    final InApp[] vals = values();
    for (InApp inApp : vals) {
      if (inApp.getId().equals(id)) {
        return inApp;
      }
    }
    return UNKNOWN;
  }

  /**
   * Null or blank sources give NO; YES needs a case-insensitive match with one of four
   * TransactionSourceEnum descriptions.
   */
  public static InApp getInApp(String source) {
    if (StringUtils.isNotBlank(source) && (
        source.equalsIgnoreCase(TransactionSourceEnum.IOS.getDesc()) || source
            .equalsIgnoreCase(TransactionSourceEnum.ANDROID.getDesc()) || source
            .equalsIgnoreCase(TransactionSourceEnum.MISARA_IOS.getDesc()) || source
            .equalsIgnoreCase(TransactionSourceEnum.MISARA_ANDROID.getDesc()))) {
      return YES;
    }

    return NO;
  }

}
