/*
 * Maps a site to a client; ANYSITE gets a client with an empty root, and any other value throws a
 * RuntimeException.
 */
package net.misara.common.api;

import net.misara.common.domain.RestApiSite;

public class RestApiClientFactory {

    public static RestApiClient getClient(RestApiSite site) throws Exception {

        switch (site) {
            case ANYSITE:
                return new RestApiClient("");
        }

        throw new RuntimeException("Rest API site not found : " + site);
    }
}
