package net.misara.common.util;

import com.google.gson.Gson;

import java.io.IOException;

import net.misara.common.domain.CfgFxRate;

public class CfgFxRateUtils {

    private static final Gson gson = new Gson();
    private static final String CFG_FX_RATE_URL = "https://merchant.fxrates.example/api/rate?key=API_KEY_PLACEHOLDER";

    /**
     * Gson returns null for an empty body; malformed JSON throws an unchecked JsonSyntaxException.
     */
    public static CfgFxRate getCfgFxRate() throws IOException{
        String fxRateJsonString = HttpService.get(CFG_FX_RATE_URL, null);
        return gson.fromJson(fxRateJsonString,CfgFxRate.class);
    }

}
