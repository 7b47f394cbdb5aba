/*
 * Reads s_payment_gateway by gateway name or id, reads just the enabled flag, and lists gateways.
 * Each select uses *, so PaymentGateway receives every column.
 */
package net.misara.merchant.repository;

import java.util.List;

import net.misara.merchant.model.PaymentGateway;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.springframework.stereotype.Repository;

@Mapper
@Repository
public interface PaymentGatewayMapper {

    @Select("SELECT * FROM s_payment_gateway WHERE gateway = #{gateway}")
    PaymentGateway getPaymentIdByGateway(String gateway);

    @Select("SELECT * FROM s_payment_gateway WHERE id = #{id}")
    PaymentGateway getPaymentGatewayById(Integer id);

    /**
     * The return type is a primitive boolean, so an unknown gateway does not yield false: MyBatis
     * raises a binding exception because it cannot return null here.
     */
    @Select("SELECT enabled FROM s_payment_gateway WHERE gateway = #{gateway}")
    boolean getEnabledByGateway(String gateway);

    /**
     * The enabled filter is added whenever onlyEnabled is non-null, so passing false still returns
     * only enabled=1 rows; only null returns every gateway.
     */
    @Select("<script>"
            + "SELECT * FROM s_payment_gateway"
            + "<if test=\"onlyEnabled != null\"> where enabled=1</if>"
            + "</script>")
    List<PaymentGateway> getAllPaymentGateway(@Param("onlyEnabled") Boolean onlyEnabled);
}
