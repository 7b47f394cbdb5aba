/*
 * Checked exception that wraps a cause; Spring MVC answers with status 400 when it escapes a
 * handler.
 */
package net.misara.common.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.BAD_REQUEST, reason = "Bad Request")
public class BadRequestException extends Exception {
	
	public BadRequestException(Exception e) {
		super(e);
	}
	

}
