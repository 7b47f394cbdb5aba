/*
 * Response body that adds a list of server stack frames and empties the signing hooks.
 */
package net.misara.common.controller;

import java.util.List;

import lombok.Data;
import net.misara.common.model.ServerExceptionStackFrame;

@Data
public class ExceptionResponseBody extends ResponseBody {
    List<ServerExceptionStackFrame> stack;
    
    /**
     * Deliberately a no-op, so any MD5 value passed in is dropped.
     */
    @Override
    public void setMD5Data(String md5) {
        
    }

    @Override
    public String SignKeyName() {
        return "";
    }
}
