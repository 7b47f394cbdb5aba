/*
 * Fetches the refund rules in d_rule_refund that apply to a merchant, transaction type, payment
 * method and currency. Each column passes when its stored text contains the argument anywhere or
 * is the wildcard '*'. A call can therefore return several rules, both general and specific, and
 * the caller combines them.
 */
package net.misara.merchant.repository;

import java.util.List;

import net.misara.common.model.RuleRefund;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.springframework.stereotype.Repository;

@Repository
@Mapper
public interface RuleRefundMapper {

    /**
     * A non-null tranPayment replaces the tranType test with a match on any type containing
     * 'Payment'. In MySQL, concat with a null argument yields NULL, so a null payMethod or ccy
     * lets only the '*' rows pass that test.
     */
    @Select("<script>" +
            "SELECT " +
            "id, merchant_id AS merchantId, tran_type AS tranType, pay_method AS payMethod, ccy, " +
            "monthly_count_limit AS monthlyCountLimit, monthly_count_limit_msg AS monthlyCountLimitMsg, " +
            "monthly_amount_limit AS monthlyAmountLimit, monthly_amount_limit_msg AS monthlyAmountLimitMsg, " +
            "valid_paymethod AS validPaymethod, valid_paymethod_msg AS validPaymethodMsg, " +
            "refund_charge AS refundCharge " +
            "FROM d_rule_refund " +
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
            "</script>" )
    List<RuleRefund> getByCondition(@Param("merchantId") Integer merchantId, @Param("tranType") String tranType,
                    @Param("payMethod") String payMethod, @Param("ccy") String ccy, @Param("tranPayment") String tranPayment);
}
