/*
 * Links a good, by type and ID, to a user or merchant with a validity window, a status and a
 * purchase record; Lombok generates the accessors, the builder and both constructors.
 */
package net.misara.common.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AppGoodApplicableUser implements Serializable {
    private Integer id;
    private Integer goodType;
    private Integer goodId;
    private String userId;              // 商家或用户ID
    /**
     * Kept as text, so nothing here parses these times or checks that the range is ordered.
     */
    private String validFrom;           // 生效时间
    private String validTo;             // 在期限内有效
    private Integer status;             // 状态
    private String virtualGoodOrderId;  // 购买记录ID
    private String createdOn;           // 创建时间
    private String modifiedOn;          // 修改时间
}
