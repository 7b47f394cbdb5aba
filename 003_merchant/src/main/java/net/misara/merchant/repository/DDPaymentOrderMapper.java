/*
 * Persists payment orders in d_dd_payment_order through a small status flow. insertCreated writes
 * a row in status CREATED, and getCreatedRequest lists such rows. insertNew writes status NEW with
 * a gateway order id, so those rows never appear in that list. update records the gateway's answer
 * against the customer order id, and getResponseByOrderId reads it back. Both inserts stamp
 * created and updated with UTC_TIMESTAMP() and read no generated id back into the request.
 */
package net.misara.merchant.repository;

import java.util.List;

import net.misara.merchant.model.DDRequest;
import net.misara.merchant.model.DDResponse;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;
import org.springframework.stereotype.Repository;

@Repository
@Mapper
public interface DDPaymentOrderMapper {

    /**
     * Columns are aliased to DDRequest's camelCase properties. No ordering or limit is applied, so
     * every CREATED row returns on each call until its status changes.
     */
    @Select("SELECT id, gateway, customer_order_id AS customerOrderId, pay_amount AS payAmount, currency,"
            + " callback_url AS callbackUrl, bank_account_name AS bankAccountName, bank_account_number AS bankAccountNumber,"
            + " transaction_type AS transactionType from d_dd_payment_order where status = 'CREATED'")
    List<DDRequest> getCreatedRequest();

    /**
     * Matches customer_order_id exactly, as update does.
     */
    @Select("SELECT id, customer_order_id, system_order_id, gateway_order_id, gateway_reference, gateway,"
            + " pay_type, currency, status, pay_url, pay_amount from d_dd_payment_order where customer_order_id = #{orderId}")
    List<DDResponse> getResponseByOrderId(@Param("orderId") String orderId);

    @Insert("INSERT INTO d_dd_payment_order(gateway, customer_order_id, pay_amount, currency, callback_url, "
            + "bank_account_name, bank_account_number, transaction_type, created, updated, status)"
            + " VALUES(#{gateway}, #{customerOrderId}, #{payAmount}, #{currency}, #{callbackUrl}, #{bankAccountName},"
            + " #{bankAccountNumber}, #{transactionType}, UTC_TIMESTAMP(), UTC_TIMESTAMP(), 'CREATED')")
    int insertCreated(DDRequest ddRequest);

    @Insert("INSERT INTO d_dd_payment_order(gateway, customer_order_id, pay_amount, currency, callback_url, "
            + "bank_account_name, bank_account_number, transaction_type, created, updated, status, "
            + "gateway_order_id) VALUES(#{gateway}, #{customerOrderId}, #{payAmount}, #{currency}, #{callbackUrl}, "
            + "#{bankAccountName}, #{bankAccountNumber}, #{transactionType}, UTC_TIMESTAMP(), UTC_TIMESTAMP(), 'NEW',"
            + " #{gatewayOrderId})")
    int insertNew(DDRequest ddRequest);

    /**
     * pay_amount, currency and status are always written, nulls included. The other fields change
     * only when non-null. The WHERE matches customer_order_id exactly.
     * Passing id narrows it to one row.
     */
    @Update("<script>UPDATE d_dd_payment_order SET updated=UTC_TIMESTAMP(),"
            + "<if test=\"systemOrderId!=null\"> system_order_id=#{systemOrderId},  </if>"
            + " <if test=\"gatewayOrderId!=null\"> gateway_order_id=#{gatewayOrderId},  </if>"
            + " <if test=\"gatewayReference!=null\"> gateway_reference=#{gatewayReference}, </if>"
            + " <if test=\"gateway!=null\"> gateway=#{gateway}, </if>"
            + " <if test=\"payUrl!=null\">  pay_url=#{payUrl},  </if>"
            + " <if test=\"payType!=null\"> pay_type=#{payType}, </if>"
            + " pay_amount=#{payAmount}, currency=#{currency}, status=#{status}"
            + " WHERE customer_order_id = #{customerOrderId}"
            + " <if test=\"id!=null\"> AND id=#{id} </if>"
            + " </script>")
    int update(DDResponse ddResponse);
}
