/*
 * Gson-mapped reply from reCAPTCHA v3 verification, where SerializedName maps the service's
 * snake_case and hyphenated JSON keys onto Java field names.
 */
package net.misara.merchant.controller.payment.app.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ReCaptchaV3VerifyResponse implements Serializable {

    /**
     * Boxed Boolean stays null when the JSON has no success key.
     */
    private Boolean success;

    @SerializedName("challenge_ts")
    private String challengeTS;

    private String hostname;

    @SerializedName("error-codes")
    private List<String> errorCodes;


}
