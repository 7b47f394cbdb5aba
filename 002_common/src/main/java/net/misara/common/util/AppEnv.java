/*
 * Holds the process-wide environment type in a static field; isDev is true only once that field
 * has been set to DEV.
 */
package net.misara.common.util;

import net.misara.common.domain.EnvType;

public class AppEnv {

    static EnvType envType;

    public static void setEnvType(EnvType _envType){
        envType = _envType;
    }

    public static EnvType getEnvType(){
        return envType;
    }

    public static Boolean isDev(){
        return envType != null && envType.equals(EnvType.DEV);
    }

}
