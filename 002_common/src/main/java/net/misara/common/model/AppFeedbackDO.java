/*
 * Feedback a user sent from the app, with the app version, platform and device it came from;
 * images and created are plain text.
 */
package net.misara.common.model;

import java.io.Serializable;

import lombok.Data;

@Data
public class AppFeedbackDO implements Serializable {
    private Integer categoryId;
    private String userId;
    private String appVersion;
    private String platform;
    private String deviceBrand;
    private String deviceModel;
    private String osVersion;
    private String content;
    private String images;
    private String created;
}
