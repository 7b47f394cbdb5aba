/*
 * Returns a list of online banks in a response body; it ignores any MD5 value passed to setMD5Data
 * and reports no sign key name, returning null.
 */
package net.misara.merchant.controller.payment.schema;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import net.misara.merchant.controller.ResponseBody;
import net.misara.merchant.model.PayeaseBanks;

import org.springframework.stereotype.Component;

@Data
@EqualsAndHashCode(callSuper = false)
@ToString
@Component
public class OnlineBankListResponse extends ResponseBody {

    List<PayeaseBanks> banklist;

    @Override
    public void setMD5Data(String md5) {
    }

    @Override
    public String SignKeyName() {
        return null;
    }
}
