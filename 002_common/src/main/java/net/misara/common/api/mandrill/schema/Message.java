/*
 * Holds the message part of a send request. Gson writes the snake_case field names as they stand,
 * and Lombok's @Data generates the accessors, equals, hashCode and toString.
 */
package net.misara.common.api.mandrill.schema;

import java.io.Serializable;
import java.util.Map;

import lombok.Data;

@Data
public class Message implements Serializable {
    private static final long serialVersionUID = -9137638740368086851L;
    private MessageTo[] to;
    private String from_email;
    private String subaccount;
    private Object[] global_merge_vars;
    private Map<String, String> headers;

    public Message() {
    }

    /**
     * The headers map and the arrays are stored as given, and the merge_vars argument fills
     * global_merge_vars.
     */
    public Message(Map<String, String> headers, String from_email, String subaccount, MessageTo[] to, Object[] merge_vars) {
        this.headers = headers;
        this.from_email = from_email;
        this.subaccount = subaccount;
        this.to = to;
        this.subaccount = subaccount;
        this.global_merge_vars = merge_vars;
    }

    /**
     * subaccount ends up null here, so Gson leaves it out of the JSON, since it skips null fields
     * by default.
     */
    public Message(Map<String, String> headers, String from_email, MessageTo[] to, Object[] merge_vars) {
        this.headers = headers;
        this.from_email = from_email;
        this.subaccount = null;
        this.to = to;
        this.subaccount = subaccount;
        this.global_merge_vars = merge_vars;
    }

    /**
     * from_email and subaccount both end up null, so neither appears in the serialized request.
     */
    public Message(Map<String, String> headers, MessageTo[] to, Object[] merge_vars) {
        this.headers = headers;
        this.from_email = null;
        this.subaccount = null;
        this.to = to;
        this.subaccount = subaccount;
        this.global_merge_vars = merge_vars;
    }
}
