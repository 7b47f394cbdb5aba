package net.misara.common.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One frame of a server exception's stack trace as sent in an exception response.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ServerExceptionStackFrame implements Serializable {
    private String className;
    private String methodName;
    private String fileName;
    private int lineNumber;
}
