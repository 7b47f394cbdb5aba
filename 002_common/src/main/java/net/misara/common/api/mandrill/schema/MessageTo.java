/*
 * Serializable pair of an email address and a name; @Data generates the accessors, and the
 * no-argument constructor allows filling through setters.
 */
package net.misara.common.api.mandrill.schema;

import java.io.Serializable;

import lombok.Data;

@Data
public class MessageTo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String email;
    private String name;

    public MessageTo() {
    }

    public MessageTo(String email, String name) {
        this.email = email;
        this.name = name;
    }
}
