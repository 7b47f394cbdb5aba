/*
 * Checked exception that Spring MVC turns into a 401 response with reason "Unauthorized access"
 * when it is thrown out of a handler.
 */
package net.misara.common.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.UNAUTHORIZED, reason = "Unauthorized access") // 401
public class UnauthorizedException extends Exception {

    private static final long serialVersionUID = -6303385697600102403L;

    public UnauthorizedException(String msg) {
        super(msg);
    }
}
