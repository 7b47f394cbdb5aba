/*
 * Turns any exception that leaves a controller into a JSON error response and logs it with its
 * stack trace before replying. A LatiException supplies its own result code and HTTP status. Any
 * other exception is reported as ResCode.FAIL with status 400, using its message, or its simple
 * class name when the message is null.
 */
package net.misara.merchant.init;

import java.util.ArrayList;
import java.util.List;

import net.misara.common.domain.ResCode;
import net.misara.merchant.common.exception.LatiException;
import net.misara.merchant.controller.ExceptionResponseBody;
import net.misara.common.model.ServerExceptionStackFrame;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.context.request.WebRequest;

@ControllerAdvice
public class ServerExceptionHandler {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @ExceptionHandler(value = {Exception.class, Exception.class})
    @ResponseBody
    public final ResponseEntity<Object> handleAnException(Exception ex, WebRequest request) {

        ExceptionResponseBody bodyOfResponse = new ExceptionResponseBody();

        // This default applies to every exception except a LatiException, whose branch replaces it
        // with the status the exception carries.
        HttpStatus httpStatus = HttpStatus.BAD_REQUEST;
        if (ex instanceof LatiException) {
            LatiException latiException = (LatiException) ex;
            bodyOfResponse.setCode(latiException.getResCode(), ex.getMessage());
            httpStatus = latiException.getHttpStatus();
        } else {
            String msg = ex.getMessage();
            if (msg == null) {
                // For example, a NullPointerException with no message gives the text
                // "NullPointerException", so a FAIL body still names what went wrong.
                msg = ex.getClass().getSimpleName();
            }
            bodyOfResponse.setCode(ResCode.FAIL, msg);
        }
        logger.error("EXCEPTION : " + ex.getMessage(), ex);

        return new ResponseEntity<Object>(bodyOfResponse, httpStatus);
    }

    /**
     * Copies the throwable's frames in getStackTrace order, innermost call first, each into a
     * ServerExceptionStackFrame holding class, method, file name and line number.
     */
    List<ServerExceptionStackFrame> getStack(Throwable ex) {
        List<ServerExceptionStackFrame> stack = new ArrayList<>();
        for (StackTraceElement ste : ex.getStackTrace()) {
            stack.add(new ServerExceptionStackFrame(ste.getClassName(), ste.getMethodName(),
                ste.getFileName(), ste.getLineNumber()));
        }
        return stack;
    }

}
