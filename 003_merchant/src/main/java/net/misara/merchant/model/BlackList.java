/*
 * Holds one blacklist entry, a user code and the date it was added, as a Lombok-generated
 * serializable bean.
 */
package net.misara.merchant.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Builder
@Getter
@Setter
@EqualsAndHashCode
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class BlackList implements Serializable {

    private int id;

    private String userCode;

    private String addDate;

}
