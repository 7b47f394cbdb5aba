/*
 * Holds one payment company's settings, from its id and code to account credentials, rates and
 * currency fields, as a serializable Lombok bean with generated accessors, equality, toString,
 * constructors and a builder.
 */
package net.misara.common.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class PayCompanyInfo implements Serializable {
    /**
     * A fixed version keeps serialized copies readable after recompiling, as long as the fields
     * stay compatible.
     */
    private static final long serialVersionUID = 1L;
    /**
     * 支付方式的id
     */
    private int id;

    /**
     * 支付公司名称
     */
    private String name;

    /**
     * 支付方式的code
     */
    private int code;
    /**
     * 提交的子类型
     */
    private String subType;

    /**
     * 账号
     */
    private String accountNo;

    /**
     * 账号名称
     */
    private String accountName;

    /**
     * 账号密码
     */
    private String accountPassword;

    private int basicRate;

    /**
     * 手续费
     */
    private int payRate;

    private String attribute;

    private String currency;

    private String currencyAdditional;


}
