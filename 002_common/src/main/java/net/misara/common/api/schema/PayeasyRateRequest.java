/*
 * Carries the fields of an exchange-rate request under v_-prefixed JSON names and builds the
 * string to digest.
 */
package net.misara.common.api.schema;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

@Data
public class PayeasyRateRequest {

    @JsonProperty("v_mid")
    private Integer mid;

    @JsonProperty("v_moneytype")
    private Integer moneytype;

    @JsonProperty("v_mac")
    private String mac;

    /**
     * JsonIgnore keeps this value out of the JSON; mid 123 and moneytype 1 give "1231", and a null
     * field throws NullPointerException.
     */
    @JsonIgnore
    public String getValueToDigest() {
        return getMid().toString().concat(getMoneytype().toString());
    }
}
