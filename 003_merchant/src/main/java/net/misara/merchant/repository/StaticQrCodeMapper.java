/*
 * Reads static QR codes and records each use of one. useQrCode writes a use row keyed by its nonce
 * with a null order_id, and updateUsed later sets order_id for that nonce. getOneByNonce works
 * after the first step, while getOneByOrderId and getPaidCount only see the use after the second.
 * updateMerchantReference writes references onto the order row, not the use row.
 */
package net.misara.merchant.repository;

import net.misara.merchant.model.StaticQrCode;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;
import org.springframework.stereotype.Repository;

@Repository
@Mapper
public interface StaticQrCodeMapper {

    /**
     * Counts uses whose order has status 'success'; filtering on dto drops uses with no order or
     * an unpaid one, so the left join acts as an inner join.
     */
    @Select("select count(1) from d_static_qr_code_used dsqcu "
            + "         left join d_transaction_order dto on dsqcu.order_id = dto.order_id"
            + " where dto.status = 'success' "
            + "  and dsqcu.qr_code_id = #{qrCodeId}")
    int getPaidCount(Integer qrCodeId);

    /**
     * MyBatis returns null when no row matches and throws when several match; the same holds for
     * the other single-row lookups here.
     */
    @Select("select * from d_static_qr_codes where uni_code = #{code}")
    StaticQrCode getOne(String code);

    @Select("select * from d_static_qr_codes where organisation_id = #{organisationId}"
            + "   and short_code = #{shortCode}")
    StaticQrCode getOneByShortCode(@Param("organisationId") Integer organisationId,
                                   @Param("shortCode") String shortCode);

    @Select("select * from d_static_qr_codes where id = #{id}")
    StaticQrCode getOneById(Integer id);

    @Select("select dsqc.* from d_static_qr_codes dsqc "
            + "         left join d_static_qr_code_used dsqcu on "
            + "    dsqc.id = dsqcu.qr_code_id where dsqcu.transaction_nonce = #{nonce}")
    StaticQrCode getOneByNonce(String nonce);

    /**
     * MyBatis binds the lone String argument to #{id} whatever its name, so this matches the
     * order_id set by updateUsed.
     */
    @Select("select dsqc.* from d_static_qr_codes dsqc "
            + "         left join d_static_qr_code_used dsqcu on dsqc.id = dsqcu.qr_code_id "
            + "where dsqcu.order_id = #{id}")
    StaticQrCode getOneByOrderId(String orderId);

    /**
     * Also requires track_code to be the user code followed by the wallet code, e.g. user U1 and
     * wallet A9 need U1A9; limit 1 keeps one of several matches.
     */
    @Select("select * from d_static_qr_codes where account_code = #{accountCode} "
            + "  and user_code =  "
            + "  #{userCode} "
            + "   and track_code = concat(#{userCode}, #{accountCode}) limit 1 ")
    StaticQrCode getOneByUserAndWallet(@Param("accountCode") String walletCode,
                                       @Param("userCode") String userCode);

    /**
     * Returns the inserted row count; the table is qualified with schema misara20, as in both
     * updates below.
     */
    @Insert("INSERT INTO misara20.d_static_qr_code_used (order_id, transaction_nonce, qr_code_id, customer_particulars, "
            + "                                             customer_reference, customer_code, payer_reference, "
            + "                                             merchant_reference) VALUES (null, #{nonce}, #{qrCodeId}, #{customerParticulars},"
            + " #{customerReference}, #{customerCode},  #{payerReference}, #{merchantReference})")
    Integer useQrCode(@Param("nonce") String nonce, @Param("qrCodeId") Integer qrCodeId,
                      @Param("customerParticulars") String customerParticulars, @Param("customerReference") String customerReference,
                      @Param("customerCode") String customerCode, @Param("payerReference") String payerReference,
                      @Param("merchantReference") String merchantReference);

    /**
     * Returns 0 if no use row was written for this nonce.
     */
    @Update("UPDATE misara20.d_static_qr_code_used t SET t.order_id = #{orderId} WHERE t.transaction_nonce = #{nonce}")
    Integer updateUsed(@Param("nonce") String nonce,
                       @Param("orderId") String orderId);

    @Update("UPDATE misara20.d_transaction_order t SET t.merchant_reference = #{merchantReference}, "
            + "t.payer_reference = #{payerReference} WHERE t.order_id = #{orderId}")
    Integer updateMerchantReference(@Param("orderId") String orderId,
                                    @Param("payerReference") String payerReference,
                                    @Param("merchantReference") String merchantReference);

}
