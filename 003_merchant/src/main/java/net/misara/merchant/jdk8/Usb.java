/*
 * Holds one version string, with Lombok-generated accessors and equality.
 */
package net.misara.merchant.jdk8;

import lombok.Data;

@Data
public class Usb {

    private String version;
}
