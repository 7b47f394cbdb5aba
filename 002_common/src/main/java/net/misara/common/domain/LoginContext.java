package net.misara.common.domain;

import lombok.Data;

/**
 * Who is calling: the user, its email and its organisation. It is written as JSON into the
 * subject of the login token and read back from it, so it keeps a no-argument constructor and
 * plain accessors. msgText collects messages for the current request.
 */
@Data
public class LoginContext {
    private String userId;
    private String email;
    private Integer organisationId;
    private String msgText;

    public LoginContext() {
    }

    public LoginContext(String userId, String email, Integer organisationId) {
        this.userId = userId;
        this.email = email;
        this.organisationId = organisationId;
    }

    /**
     * Appends a message; several messages are joined with "; ".
     */
    public void AddMsg(String msg) {
        if (msgText == null || msgText.isEmpty()) {
            msgText = msg;
        } else {
            msgText = msgText + "; " + msg;
        }
    }
}
