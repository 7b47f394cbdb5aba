/*
 * Response type that adds no fields to ResponseBody. Its hand-written equals and hashCode ignore
 * every inherited field, so any two instances compare equal and share hash 1.
 */
package net.misara.merchant.controller.raffle.response;

import net.misara.merchant.controller.ResponseBody;

public class MerchantRaffleCommonResponse extends ResponseBody {
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof MerchantRaffleCommonResponse)) return false;
        final MerchantRaffleCommonResponse other = (MerchantRaffleCommonResponse) o;
        // canEqual lets a subclass that overrides it refuse equality, which keeps equals symmetric
        // across the hierarchy.
        if (!other.canEqual((Object) this)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof MerchantRaffleCommonResponse;
    }

    public int hashCode() {
        final int result = 1;
        return result;
    }

    public String toString() {
        return "MerchantRaffleCommonResponse()";
    }
}
