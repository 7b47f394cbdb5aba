/*
 * Mutable settings record holding an organisation id, a currency code, an enabled value and a
 * trigger time with its zone, plus creation and modification stamps as strings. Lombok supplies
 * accessors, a builder and a named-parameter constructor, but equality, hashing and the string
 * form are written by hand. Two instances count as equal only when both id and modifyDate match.
 */
package net.misara.common.model;

import java.beans.ConstructorProperties;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Setter
@Getter
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"id", "orgId", "currency", "enabled", "triggerTime", "triggerTimeZone", "createDate", "modifyDate"})))
@NoArgsConstructor
@Builder
public class AutoServiceConfig {
    private Integer id;
    private Integer orgId;
    private Integer currency;
    private Integer enabled;
    private String triggerTime;
    private String triggerTimeZone;
    private String createDate;
    private String modifyDate;

    @Override
    public boolean equals(Object o) {
        // Null or any other type returns false. Fields other than id and modifyDate, such as
        // enabled or triggerTime, are ignored.
        if (o instanceof AutoServiceConfig) {
            AutoServiceConfig asc = (AutoServiceConfig) o;
            return this.getId().equals(asc.getId()) && this.getModifyDate().equals(asc.getModifyDate());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the two fields that equals compares, so equal objects give equal hash
        // codes.
        return Objects.hash(this.id, this.modifyDate);
    }

    @Override
    public String toString() {
        // Brace-delimited summary of every field, read from the fields directly rather than
        // through the getters.
        return "{" +
            "id: " + this.id +
            ", orgId: " + this.orgId +
            ", currency: " + this.currency +
            ", enabled: " + this.enabled +
            ", triggerTime: " + this.triggerTime +
            ", triggerTimeZone: " + this.triggerTimeZone +
            ", createDate: " + this.createDate +
            ", modifyDate: " + this.modifyDate +
        "}";
    }
}
