/*
 * Checked exception carrying a message; Spring MVC answers with 403 "Forbidden access" when it
 * escapes a handler.
 */
package net.misara.common.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value= HttpStatus.FORBIDDEN, reason="Forbidden access")  // 403
public class ForbiddenException extends Exception{
	private static final long serialVersionUID = -5335993776909375655L;

	public ForbiddenException(String msg){
		super(msg);
	}
}
