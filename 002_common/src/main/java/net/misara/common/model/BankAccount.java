package net.misara.common.model;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class BankAccount implements Serializable {
    //银行账户id
    private Integer bankAccountId;
    //企业
    private Integer orgId;
    //币种
    private Integer currency;
    //开户行
    private String registerBank;
    //开户行地址
    private String linkmanAddress;
    //开户国家
    private Integer linkmanCountry;
    //支行
    private String bankBranch;
    //开户人
    private String accountName;
    //收款人
    private String payee;
    //银行账号
    private String accountNumber;
    //是否默认银行账户
    private Integer defaultEnable;
    //银行国家id
    private Integer country;
    //swift_code
    private String swiftCode;
    //branch_bank_address
    private String branchBankAddress;
    //intermediary_bank
    private String intermediaryBank;
    //邮箱
    private String email;
    //座机
    private String tel;
    //手机
    private String phone;
    //传真
    private String fax;
    //不通过原因
    private String reason;
    //银行状态
    private Integer status;
    // 审核状态
    private Integer verifyStatus;
    //审核大约需要时间
    private String estimateVerifyTime;
    //联行号
    private String lineNumber;
    //更多信息
    private String moreInformation;
    //删除标记
    private Integer isDel;
    //创建时间
    private String createDate;
    //修改时间
    private String modifyDate;
    //附件文本
    private String filesStr;
    //附件list
    private List<File> files;

    /**
     * Lombok annotations on the outer class don't reach this class. It keeps identity equals, so
     * two accounts with equal-looking files lists compare unequal.
     */
    public static class File {
        // 图片名或文件详情名
        public String name;
        // 链接地址
        public String url;
    }

}
