/*
 * Log of one verification for a user: its type, whether it succeeded, the reference, request and
 * response, and createdOn as text.
 */
package net.misara.common.model;

import java.io.Serializable;

import lombok.Data;

@Data
public class DataZooVerificationLog implements Serializable {
    private Integer type;
    private String userId;
    private Boolean successful;
    private String reference;
    private String request;
    private String response;
    private String createdOn;
}
