package net.misara.merchant.common.utils;

public class LogBuilder {

    //这个’|‘标记每段， 方便日志查询
    //who 谁在做这个操作
    //where 在哪一步做这个操作
    //what 操作了什么地方
    //how 这次操作的结果
    public static String buildLogInfo(String who, String where, String what, String how) {
        StringBuilder sBuilder = new StringBuilder();
        sBuilder.append(who).append(" | ")
        .append(where).append(" | ")
        .append(what).append(" | ")
        .append(how);
        return sBuilder.toString();
    }
}
