/*
 * Serializable name and content pair; @Data generates the accessors, and only the default
 * constructor exists.
 */
package net.misara.common.api.mandrill.schema;

import java.io.Serializable;

import lombok.Data;

@Data
public class TemplateContent implements Serializable {
    private static final long serialVersionUID = 1L;
    private String name;
    private String content;
}
