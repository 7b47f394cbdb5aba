package net.misara.common.api.mandrill.schema;

import java.io.Serializable;

import lombok.Data;

/**
 * A merge var whose content is a list of named links, such as the pdfs of a ticket.
 */
@Data
public class MergeVarUrls implements Serializable {
    private static final long serialVersionUID = 1L;
    private String name;
    private NameAndUrl[] content;

    public MergeVarUrls() {
    }

    public MergeVarUrls(String name, NameAndUrl[] content) {
        this.name = name;
        this.content = content;
    }

    @Data
    public static class NameAndUrl implements Serializable {
        private static final long serialVersionUID = 1L;
        private String name;
        private String url;
    }
}
