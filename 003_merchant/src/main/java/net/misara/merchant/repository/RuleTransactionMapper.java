/*
 * Fetches transaction limit rules from d_rule_transaction for a merchant, type, payment method and
 * currency. Each rule holds amount floors and ceilings, daily amount and count caps with their
 * messages, and an alert threshold. A row qualifies column by column, when the stored value
 * contains the argument as text or is the wildcard '*', so several rules may come back.
 */
package net.misara.merchant.repository;

import java.util.List;

import net.misara.common.model.RuleTransaction;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.springframework.stereotype.Repository;

@Repository
@Mapper
public interface RuleTransactionMapper {

    /**
     * With tranPayment non-null, tranType is ignored and any type containing 'Payment' qualifies.
     * A null merchantId, payMethod or ccy makes concat return NULL in MySQL, which leaves only the
     * '*' rows for that column.
     */
    @Select("<script>" +
            "SELECT " +
            "id, merchant_id AS merchantId, tran_type AS tranType, pay_method AS payMethod, ccy, " +
            "down_limit AS downLimit, down_msg AS downMsg, " +
            "daily_limit AS dailyLimit, daily_limit_msg AS dailyLimitMsg, " +
            "daily_count_limit AS dailyCountLimit, daily_count_limit_msg AS dailyCountLimitMsg, " +
            "up_limit AS upLimit, up_msg AS upMsg, " +
            "alert_threshold AS alertThreshold " +
            "FROM d_rule_transaction " +
            "WHERE " +
            "(merchant_id REGEXP concat('.*', #{merchantId}, '.*') OR merchant_id = '*') AND " +
           "(" +
            "      <if test=\"tranPayment!=null\">" +
            "          (tran_type REGEXP '.*Payment.*' OR tran_type = '*')" +
            "      </if>" +
            "      <if test=\"tranPayment==null\">" +
            "          (tran_type REGEXP concat('.*', #{tranType}, '.*') OR tran_type = '*')" +
            "      </if>" +
        ") AND " +
            "(pay_method REGEXP concat('.*', #{payMethod}, '.*') OR pay_method = '*') AND " +
            "(ccy REGEXP concat('.*', #{ccy}, '.*') OR ccy = '*') " +
            "</script>")
    List<RuleTransaction> getByCondition(@Param("merchantId") Integer merchantId, @Param("tranType") String tranType,
                   @Param("payMethod") String payMethod, @Param("ccy") String ccy, @Param("tranPayment") String tranPayment);

}
