package net.misara.common.util;

import java.util.UUID;

public class BasicUUID {

    /**
     * A random (version 4) UUID as 32 lower-case hex digits without dashes, used for ids, tokens,
     * nonces and secrets.
     */
    public static String getUUID() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * The characters from begin (inclusive) to end (exclusive) of a fresh getUUID() value, so
     * getUUID(0, 30) gives 30 hex digits. end may be at most 32.
     */
    public static String getUUID(int begin, int end) {
        return getUUID().substring(begin, end);
    }
}
