/*
 * Checked exception with an optional HTTP status; the message-only constructor leaves httpStatus
 * null.
 */
package net.misara.common.exception;

import lombok.Getter;

import org.springframework.http.HttpStatus;

public class MisaraException extends Exception{

    @Getter
    HttpStatus httpStatus;

    public MisaraException(String msg){
        super(msg);
    }

    public MisaraException(HttpStatus httpStatus, String msg){
        super(msg);
        this.httpStatus = httpStatus;
    }
}
