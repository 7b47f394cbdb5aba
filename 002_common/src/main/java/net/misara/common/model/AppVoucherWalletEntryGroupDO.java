/*
 * Plain serializable record of a titled group with an ordering number and an on/off flag. Lombok
 * generates accessors, equality and hashing over all six fields, a builder, and a constructor
 * whose named parameters let bean-aware tools build instances by property name.
 */
package net.misara.common.model;

import java.beans.ConstructorProperties;
import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode
@ToString
@NoArgsConstructor
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"id", "title", "queue", "enabled", "createdOn", "modifiedOn"})))
@Builder
public class AppVoucherWalletEntryGroupDO implements Serializable {
        private int id;
        private String title;
        private int queue;
        private boolean enabled;
        private String createdOn;
        private String modifiedOn;
}
