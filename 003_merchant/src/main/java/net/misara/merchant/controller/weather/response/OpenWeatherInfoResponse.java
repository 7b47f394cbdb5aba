/*
 * Response body for a weather lookup, pairing an OpenWeatherJson payload with a last-update
 * string; Lombok generates its accessors.
 */
package net.misara.merchant.controller.weather.response;

import lombok.Data;
import net.misara.merchant.controller.ResponseBody;
import net.misara.merchant.model.OpenWeatherJson;

@Data
public class OpenWeatherInfoResponse extends ResponseBody {

    private OpenWeatherJson weather;
    private String lastUpdate;

}
