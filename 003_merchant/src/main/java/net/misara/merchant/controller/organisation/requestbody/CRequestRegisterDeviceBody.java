package net.misara.merchant.controller.organisation.requestbody;

import lombok.Data;

/**
 * A device's push registration. It is stored as JSON and read back later, so it carries only
 * these fields.
 */
@Data
public class CRequestRegisterDeviceBody {

    // app version, e.g. "2.1.4"
    private String version;

    // e.g. "ios"
    private String platform;

    private String deviceToken;
}
