/*
 * Holds one voucher wallet entry tied to a group id, as a Serializable mutable value whose
 * accessors, builder, constructors, toString and field-wise equality Lombok generates.
 */
package net.misara.common.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@EqualsAndHashCode
@ToString
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class AppVoucherWalletEntryDO implements Serializable {

    @Getter
    @Setter
    private int id;

    @Getter
    @Setter
    private int groupId;

    @Getter
    @Setter
    private String title;

    @Getter
    @Setter
    private String color;

    @Getter
    @Setter
    private String action;

    /**
     * Both version bounds are plain Strings, and this class neither compares them nor checks that
     * one precedes the other.
     */
    @Getter
    @Setter
    private String versionFrom;

    @Getter
    @Setter
    private String versionTo;

    @Getter
    @Setter
    private int queue;

    @Getter
    @Setter
    private boolean enabled;

    /**
     * The creation and modification timestamps are also Strings, and nothing here parses them.
     */
    @Getter
    @Setter
    private String createdOn;

    @Getter
    @Setter
    private String modifiedOn;

}
