package net.misara.common.model;

import java.io.Serializable;

import lombok.Data;

/**
 * A message queued for a user of the app; it is sent as JSON.
 */
@Data
public class AppNotify implements Serializable {
    private String userId;
    private String messageId;
    private String messageType;
    private String messageContent;
    private String messageStatus;
}
