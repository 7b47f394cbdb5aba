/*
 * Links a sound card to its Usb, with Lombok-generated accessors and toString.
 */
package net.misara.merchant.jdk8;

import lombok.Data;

@Data
class SoundCard {

    private Usb usb;
}
