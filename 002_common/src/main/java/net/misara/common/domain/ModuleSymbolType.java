/*
 * Lists currency-pair symbols, each with a numeric id and a six-letter symbol string; six of the
 * pairs ending in CNY also carry a base currency code, which is what lets a pair be found from a
 * currency.
 */
package net.misara.common.domain;

public enum ModuleSymbolType {
  AUDCNY(0, "AUDCNY", "AUD"),
  AUDHKD(1, "AUDHKD"),
  AUDNZD(2, "AUDNZD"),
  AUDUSD(3, "AUDUSD"),
  HKDCNY(4, "HKDCNY"),
  NZDAUD(5, "NZDAUD"),
  NZDCNY(6, "NZDCNY", "NZD"),
  NZDHKD(7, "NZDHKD"),
  NZDUSD(8, "NZDUSD"),
  USDCNY(9, "USDCNY", "USD"),
  USDHKD(10, "USDHKD"),
  USDNZD(11, "USDNZD"),
  GBPCNY(12, "GBPCNY", "GBP"),
  SGDCNY(13, "SGDCNY", "SGD"),
  EURCNY(14, "EURCNY", "EUR"),;

  private Integer id;

  private String desc;

  private String currency;

  /**
   * Pairs built through this constructor have a null currency and so can never be returned by
   * getDescriptionByCurrency.
   */
  ModuleSymbolType(Integer id, String desc) {
    this(id, desc, null);
  }

  ModuleSymbolType(Integer id, String desc, String currency) {
    this.id = id;
    this.desc = desc;
    this.currency = currency;
  }

  /**
   * Compares ids with equals, so a null or unknown id returns null; getDesc(6) returns "NZDCNY".
   */
  public static String getDesc(Integer id) {
    ModuleSymbolType[] items = ModuleSymbolType.values();

    for (int i = 0, count = items.length; i < count; i++) {
      ModuleSymbolType item = items[i];

      if (item.getId().equals(id)) {
        return item.getDesc();
      }
    }

    return null;
  }

  /**
   * Checks the six currency-carrying pairs in turn, ignoring case, so "nzd" returns "NZDCNY" and
   * "HKD" returns null; a null currency throws NullPointerException.
   */
  public static String getDescriptionByCurrency(String currency) {
    if (currency.equalsIgnoreCase(AUDCNY.getCurrency())) {
      return AUDCNY.getDesc();
    }

    if (currency.equalsIgnoreCase(NZDCNY.getCurrency())) {
      return NZDCNY.getDesc();
    }

    if (currency.equalsIgnoreCase(USDCNY.getCurrency())) {
      return USDCNY.getDesc();
    }

    if (currency.equalsIgnoreCase(GBPCNY.getCurrency())) {
      return GBPCNY.getDesc();
    }

    if (currency.equalsIgnoreCase(SGDCNY.getCurrency())) {
      return SGDCNY.getDesc();
    }

    if (currency.equalsIgnoreCase(EURCNY.getCurrency())) {
      return EURCNY.getDesc();
    }


    return null;
  }

  public Integer getId() {
    return id;
  }

  public String getDesc() {
    return desc;
  }

  public String getCurrency() {
    return currency;
  }

}
