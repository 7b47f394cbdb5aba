/*
 * MisaraException holding a raw integer HTTP code; the inherited httpStatus stays null.
 */
package net.misara.common.exception;

import lombok.Getter;

public class RestClientException extends MisaraException {
    @Getter
    int httpCode;

    public RestClientException(int httpCode, String reasonPhrase){
        super(reasonPhrase);
        this.httpCode = httpCode;
    }
}
