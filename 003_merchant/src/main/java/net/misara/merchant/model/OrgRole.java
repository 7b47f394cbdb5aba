/*
 * Serializable role tied to an organisation by orgid, with a name, a permission list held as one
 * string, and an admin flag.
 */
package net.misara.merchant.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
@ToString
public class OrgRole implements Serializable {

    private int id;
    private int orgid;
    private String name;
    private String permission_list;
    private boolean isadmin;


}
