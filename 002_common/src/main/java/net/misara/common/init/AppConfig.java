/*
 * Holds process-wide settings in static fields that any caller can read or overwrite at any time:
 * the environment type, the application type, and flags for connecting Jedis and setting up a
 * gateway.
 */
package net.misara.common.init;

import net.misara.common.domain.AppType;
import net.misara.common.domain.EnvType;

public class AppConfig {

    /**
     * The values are LOCAL, TEST, true and true until a setter runs. Setters store whatever is
     * passed, including null, and getters return it unchanged, so unboxing a null flag throws
     * NullPointerException.
     */
    static EnvType envType = EnvType.LOCAL;
    static AppType appType = AppType.TEST;
    static Boolean isConnectJedis = true;
    static Boolean isInitGateway = true;

    public static void setEnvType(EnvType _envType) {
        envType = _envType;
    }

    public static EnvType getEnvType() {
        return envType;
    }

    public static void setAppType(AppType _appType) {
        appType = _appType;
    }

    public static AppType getAppType() {
        return appType;
    }

    public static void setIsConnectJedis(Boolean _isConnectJedis) {
        isConnectJedis = _isConnectJedis;
    }

    public static Boolean getIsConnectJedis() {
        return isConnectJedis;
    }

    public static void setIsInitGateway(Boolean _isInitGateway) {
        isInitGateway = _isInitGateway;
    }

    public static Boolean getIsInitGateway() {
        return isInitGateway;
    }


}
