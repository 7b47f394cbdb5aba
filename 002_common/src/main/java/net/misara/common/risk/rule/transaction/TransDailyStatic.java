/*
 * Holds one row of count and amount totals per day, merchant, transaction type and currency. JPA
 * maps it to d_transaction_daily_statistic, and the repository's native aggregate queries fill it.
 */
package net.misara.common.risk.rule.transaction;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;
import lombok.NoArgsConstructor;

@Entity
@Data
@Table(name = "d_transaction_daily_statistic")
@NoArgsConstructor
public class TransDailyStatic {
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private Long id;

    private Date date;
    private int merchantId;
    private String tranType;
    private int count;
    private String ccy;
    private BigDecimal payAmount;
    private BigDecimal amountCny;

    /**
     * Copies every field except id, so saving a copy stores it as a new row with a generated id.
     */
    public TransDailyStatic(TransDailyStatic obj) {
        this.setDate(obj.getDate());
        this.setMerchantId(obj.getMerchantId());
        this.setTranType(obj.getTranType());
        this.setCount(obj.getCount());
        this.setCcy(obj.getCcy());
        this.setPayAmount(obj.getPayAmount());
        this.setAmountCny(obj.getAmountCny());
    }
}
