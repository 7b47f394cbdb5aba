/*
 * Top-level request body for a template send: the template name, its content blocks and the
 * message, serialized by Gson under these names.
 */
package net.misara.common.api.mandrill.schema;

import java.io.Serializable;

import lombok.Data;

@Data
public class SendTemplateIn implements Serializable {
    private static final long serialVersionUID = 7509632812890669001L;
    private String template_name;
    private TemplateContent[] template_content;
    private Message message;

    public SendTemplateIn() {
    }

    public SendTemplateIn(String template_name, Message message) {
        this.template_name = template_name;
        // An empty array rather than null, so Gson writes template_content as [].
        this.template_content = new TemplateContent[0];
        this.message = message;
    }
}
