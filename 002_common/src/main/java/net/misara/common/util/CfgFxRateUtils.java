/*
 * Fetches an FX rate JSON document with an HTTP GET and parses it into CfgFxRate with Gson. The
 * base URL is a static field that Spring overwrites from cfg.fx.rate.url through the instance
 * setter, so static calls made before the component is created use the built-in default.
 */
package net.misara.common.util;

import com.google.gson.Gson;

import java.io.IOException;

import net.misara.common.domain.CfgFxRate;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class CfgFxRateUtils {

    private static final Gson gson = new Gson();
    private static String cfgFxRateBaseUrl = "https://merchant.fxrates.example";
    private static final String CFG_FX_RATE_PATH = "/api/rate?key=API_KEY_PLACEHOLDER";

    @Value("${cfg.fx.rate.url}")
    void setCfgFxRateBaseUrl(String cfgFxRateBaseUrl) {
        CfgFxRateUtils.cfgFxRateBaseUrl = cfgFxRateBaseUrl;
    }

    public static CfgFxRate getCfgFxRate() throws IOException{
        String fxRateJsonString = HttpService.get(cfgFxRateBaseUrl + CFG_FX_RATE_PATH, null);
        return gson.fromJson(fxRateJsonString,CfgFxRate.class);
    }

}
