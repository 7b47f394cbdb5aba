/*
 * Error response that adds server stack frames to the base code and message; it discards any MD5
 * signature and returns an empty key name.
 */
package net.misara.merchant.controller;

import java.util.List;

import lombok.Data;
import net.misara.common.model.ServerExceptionStackFrame;

@Data
public class ExceptionResponseBody extends ResponseBody {
    List<ServerExceptionStackFrame> stack;

    @Override
    public void setMD5Data(String md5) {
        // ignore
    }

    @Override
    public String SignKeyName() {
        // ignore
        return "";
    }
}
