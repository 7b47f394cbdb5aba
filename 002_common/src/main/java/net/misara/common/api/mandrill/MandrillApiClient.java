/*
 * Sets up the base REST client for the mail API so that each PUT or POST body gets a key entry
 * holding the given API key. The entry is added after the input object has been turned into a JSON
 * map, so a null input is sent as an object holding only the key.
 */
package net.misara.common.api.mandrill;

import net.misara.common.api.RestApiClient;
import net.misara.common.exception.MisaraException;

public class MandrillApiClient extends RestApiClient {

    /**
     * The no-argument constructor always throws, so callers must pass an API key.
     */
    public MandrillApiClient() throws Exception {
        super("https://mandrillapp.com/api/1.0");
        throw new MisaraException("*depcrecated* please use  MandrillApiClient(String apiKey)");
    }

    public MandrillApiClient(String apiKey) throws Exception {
        this("https://mandrillapp.com/api/1.0", apiKey);
    }

    public MandrillApiClient(String apiRoot, String apiKey) throws Exception {
        super(apiRoot);

        //inject the key into the submitting message
        this.setRequestBody = (body) -> {
            //mix apiKey via lambda closure
            body.put("key", apiKey);
            return body;
        };
    }
}
