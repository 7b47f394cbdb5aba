/*
 * Checked exception that carries an HTTP status and a ResCode alongside its message, for callers
 * that turn failures into responses.
 */
package net.misara.merchant.common.exception;

import lombok.Data;

import net.misara.common.domain.ResCode;

import org.springframework.http.HttpStatus;

@Data
public class LatiException extends Exception {

    HttpStatus httpStatus;

    ResCode resCode;

    public HttpStatus getHttpStatus() {
        return httpStatus;
    }

    public LatiException(String msg) {
        super(msg);
    }

    public LatiException(HttpStatus httpStatus, ResCode resCode, Object... args) {
        // The ResCode flag is used as a format string, so args fill its placeholders; a
        // placeholder with no matching argument makes String.format throw.
        super(String.format(resCode.getFlag(), args));
        this.resCode = resCode;
        this.httpStatus = httpStatus;
    }

    public LatiException(ResCode resCode, Object... args) {
        super(String.format(resCode.getFlag(), args));
        this.resCode = resCode;
        // Without an explicit status the exception reports 500.
        this.httpStatus = HttpStatus.INTERNAL_SERVER_ERROR;
    }


    public ResCode getResCode() {
        return resCode;
    }

    public void setHttpStatus(HttpStatus httpStatus) {
        this.httpStatus = httpStatus;
    }

    public void setResCode(ResCode resCode) {
        this.resCode = resCode;
    }
}
