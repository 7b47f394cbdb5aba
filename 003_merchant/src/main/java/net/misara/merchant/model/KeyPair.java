/*
 * Serializable Lombok data holder pairing a numeric id with the enkey string; builder,
 * constructors and accessors are generated.
 */
package net.misara.merchant.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@AllArgsConstructor
@NoArgsConstructor
@ToString
@Data
@Builder
public class KeyPair implements Serializable {

    private int id;
    private String enkey;
}
