/*
 * Joins four log fields with " | ", so a null field appears as the text "null".
 */
package net.misara.common.util;

public class LogBuilder {

    public static String buildLogInfo(String who, String where, String what, String how){
        StringBuilder sBuilder = new StringBuilder();
        sBuilder.append(who).append(" | ").append(where).append(" | ").append(what).append(" | ").append(how);
        return sBuilder.toString();
    }
}
