/*
 * Response envelope holding a numeric code and English and Chinese messages, defaulting to SUCCESS
 * with "Success".
 */
package net.misara.common.controller;

import net.misara.common.domain.ResCode;

public class ResponseBody {

    public int code = ResCode.SUCCESS.getCode();

    public String message = "Success";

    public String messageCN = null;

    /**
     * Both messages are looked up from the ResCode found by getEnum.
     */
    public void setCode(int resCode) {
        code = resCode;
        message = ResCode.getEnum(resCode).getFlag();
        messageCN = ResCode.getEnum(resCode).getFlagCN();
    }

    /**
     * Only code and message change; messageCN keeps whatever it held before.
     */
    public void setCode(int resCode, String arg) {
        code = resCode;
        message = arg;
    }

    public void setCode(ResCode resCode) {
        code = resCode.getCode();
        message = resCode.getFlag();
        messageCN = resCode.getFlagCN();
    }

    public void setCode(ResCode resCode, String arg) {
        code = resCode.getCode();
        message = arg;
    }

    /**
     * Empty hooks that subclasses may override for signed responses.
     */
    public void setMD5Data(String md5) {
    }

    public String SignKeyName() {
        return "";
    }
}
