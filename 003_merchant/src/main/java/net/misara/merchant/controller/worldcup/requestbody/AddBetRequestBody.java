/*
 * Request body for placing a bet. checkData accepts it only when point is present and positive and
 * bet_type is 1, 2 or 3.
 */
package net.misara.merchant.controller.worldcup.requestbody;

import java.math.BigDecimal;

import lombok.Data;
import net.misara.merchant.controller.RequestBody;

@Data
public class AddBetRequestBody extends RequestBody {
    private int activity_id;
    private int sub_activity_id;
    private BigDecimal point;
    private int bet_type;

    @Override
    public boolean checkData() {
        // The sign is tested on the float value, so null or any stake of zero or below fails.
        if (point == null || point.floatValue() <= 0) {
            return false;
        }
        // The activity ids are not checked here.
        if (bet_type <= 0 || bet_type > 3) {
            return false;
        }
        return true;
    }
}
