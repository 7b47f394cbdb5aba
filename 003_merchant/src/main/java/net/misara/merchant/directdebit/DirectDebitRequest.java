/*
 * Input to DirectDebitService.pay: the payout amount in currency units, the payee bank account, a
 * customer reference and the wallet the stored record belongs to.
 */
package net.misara.merchant.directdebit;

import java.math.BigDecimal;

import lombok.Data;

@Data
public class DirectDebitRequest {
    
    /** 打款金额 */
    private BigDecimal amount;
    
    /** 对方银行卡号码 */
    private String accNo;
    
    /** 对方银行routing */
    private String accRouting;
    
    /** 客户姓名 */
    private String accTitle;
    
    /** 客户自定义码 */
    private String custRef;
    
    /** 钱包编号，标记打款需求从哪个钱包发起 */
    private String walletId;
}
