package net.misara.merchant.model;

import lombok.Data;

public class Notification {

    /**
     * A row of d_notification. data is the JSON of the notification content; read is 0 or 1.
     */
    @Data
    public static class NotifyModel {
        private int id;
        private String user;
        private int type;
        private int read;
        private String data;
    }
}
