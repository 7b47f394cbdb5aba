/*
 * Lombok data holder that links a user code to an account code, with a boxed disabled flag that
 * may be null.
 */
package net.misara.merchant.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@ToString
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class UserAccount {
    private String userCode;
    private String accountCode;
    private Boolean disabled;
}
