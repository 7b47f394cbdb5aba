/*
 * Holds one configured exchange rate: a buy price and a sell price together with the currencies
 * bought and sold, all kept as strings. It is Serializable and compares by value. equals and
 * hashCode cover all four fields in the same order, so two rates with identical text behave as the
 * same key in hash-based collections.
 */
package net.misara.common.domain;

import java.io.Serializable;

public class CfgFxRate implements Serializable {

    /**
     * Prices are stored as text, so equality is textual: "7.1" and "7.10" count as different
     * prices.
     */
    private String buyPrice;

    private String sellPrice;

    /**
     * 买入的币种
     */
    private String buyCurrency;

    /**
     * 卖出的币种
     */
    private String sellCurrency;

    public String getBuyPrice() {
        return buyPrice;
    }

    public String getSellPrice() {
        return sellPrice;
    }

    public String getBuyCurrency() {
        return buyCurrency;
    }

    public String getSellCurrency() {
        return sellCurrency;
    }

    public void setBuyPrice(String buyPrice) {
        this.buyPrice = buyPrice;
    }

    public void setSellPrice(String sellPrice) {
        this.sellPrice = sellPrice;
    }

    public void setBuyCurrency(String buyCurrency) {
        this.buyCurrency = buyCurrency;
    }

    public void setSellCurrency(String sellCurrency) {
        this.sellCurrency = sellCurrency;
    }


    /**
     * Equal only when o is a CfgFxRate that accepts this one through canEqual and each field
     * matches under a null-safe comparison in which two nulls match.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof CfgFxRate)) return false;
        final CfgFxRate other = (CfgFxRate) o;
        if (!other.canEqual((Object) this)) return false;
        final Object this$buyPrice = this.getBuyPrice();
        final Object other$buyPrice = other.getBuyPrice();
        if (this$buyPrice == null ? other$buyPrice != null : !this$buyPrice.equals(other$buyPrice)) return false;
        final Object this$sellPrice = this.getSellPrice();
        final Object other$sellPrice = other.getSellPrice();
        if (this$sellPrice == null ? other$sellPrice != null : !this$sellPrice.equals(other$sellPrice)) return false;
        final Object this$buyCurrency = this.getBuyCurrency();
        final Object other$buyCurrency = other.getBuyCurrency();
        if (this$buyCurrency == null ? other$buyCurrency != null : !this$buyCurrency.equals(other$buyCurrency))
            return false;
        final Object this$sellCurrency = this.getSellCurrency();
        final Object other$sellCurrency = other.getSellCurrency();
        if (this$sellCurrency == null ? other$sellCurrency != null : !this$sellCurrency.equals(other$sellCurrency))
            return false;
        return true;
    }

    /**
     * Lets a subclass with extra fields refuse equality with a plain CfgFxRate, which keeps equals
     * symmetric.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof CfgFxRate;
    }

    /**
     * Multiplies by 59 and adds each field's hash, or 43 for null. With all four fields null the
     * steps give 102, 6061, 357642 and finally 21100921.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $buyPrice = this.getBuyPrice();
        result = result * PRIME + ($buyPrice == null ? 43 : $buyPrice.hashCode());
        final Object $sellPrice = this.getSellPrice();
        result = result * PRIME + ($sellPrice == null ? 43 : $sellPrice.hashCode());
        final Object $buyCurrency = this.getBuyCurrency();
        result = result * PRIME + ($buyCurrency == null ? 43 : $buyCurrency.hashCode());
        final Object $sellCurrency = this.getSellCurrency();
        result = result * PRIME + ($sellCurrency == null ? 43 : $sellCurrency.hashCode());
        return result;
    }

    /**
     * Null fields print as "null", for example CfgFxRate(buyPrice=null, ...).
     */
    @Override
    public String toString() {
        return "CfgFxRate(buyPrice=" + this.getBuyPrice() + ", sellPrice=" + this.getSellPrice() + ", buyCurrency=" + this.getBuyCurrency() + ", sellCurrency=" + this.getSellCurrency() + ")";
    }

}
