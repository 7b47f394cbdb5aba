package net.misara.common.domain;

/**
 * State of an activity (a match) as the app shows it: not started, running, or with a result.
 */
public enum ActivityStatusType {
    NONE(0),
    DOING(1),
    DONE(2);

    private int code;

    ActivityStatusType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
