/*
 * Contact text for one user code and account code pair.
 */
package net.misara.common.model;

import java.io.Serializable;

import lombok.Data;

@Data
public class ContactInfo implements Serializable {
    private String userCode;
    private String accountCode;
    private String contactInfo;
}
