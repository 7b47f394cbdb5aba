/*
 * Checked exception carrying an HTTP status and a ResCode; Lombok @Data adds getters, setters,
 * equals, hashCode and toString for both fields.
 */
package net.misara.common.exception;

import lombok.Data;
import net.misara.common.domain.ResCode;

import org.springframework.http.HttpStatus;

@Data
public class LatiException extends Exception{

    HttpStatus httpStatus;
    ResCode resCode;

    public LatiException(String msg){
        super(msg);

    }

    public LatiException(HttpStatus httpStatus, ResCode resCode, Object... args){
        // The ResCode flag serves as the format string, so args must match its placeholders or
        // String.format throws. The message-only constructor leaves both fields null.
        super(String.format(resCode.getFlag(), args));
        this.resCode = resCode;
        this.httpStatus = httpStatus;
    }
    
    //default is 500 error
    public LatiException(ResCode resCode, Object... args){
        super(String.format(resCode.getFlag(), args));
        this.resCode = resCode;
        this.httpStatus = HttpStatus.INTERNAL_SERVER_ERROR;
    }
}
