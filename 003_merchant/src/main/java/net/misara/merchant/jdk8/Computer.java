/*
 * Holds a sound card reference, with Lombok generating accessors, equals and toString.
 */
package net.misara.merchant.jdk8;

import lombok.Data;

@Data
class Computer {

    private SoundCard soundCard;
}
