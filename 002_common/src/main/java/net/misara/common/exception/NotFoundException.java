/*
 * Checked exception that Spring MVC maps to a 404 "Item Not Found" response when a handler throws
 * it.
 */
package net.misara.common.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value= HttpStatus.NOT_FOUND, reason="Item Not Found")  // 404
public class NotFoundException extends Exception {
	private static final long serialVersionUID = -7180013148574534280L;

	public NotFoundException(Long id) {
		// For id 42 the message is "NotFoundException with id = 42", and a null id gives "= null".
		this("NotFoundException with id = "+id);
	}
	public NotFoundException(String msg) {
		super(msg);
	}
}
