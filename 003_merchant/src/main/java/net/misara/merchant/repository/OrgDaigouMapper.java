/*
 * Stores daigou orders in d_daigou, keyed by a caller-supplied string id. save inserts, updateEx
 * rewrites the mutable columns, and findOne plus four list queries read rows back with camelCase
 * aliases. Each list query takes a user's orders created strictly before a time cutoff, orders
 * them by id descending and returns at most size rows. A caller can fetch the next page by passing
 * the created time of the last row already shown. The four list variants differ only in their
 * status and manual_paid filters.
 */
package net.misara.merchant.repository;

import java.util.List;

import net.misara.merchant.model.OrgDaigou;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;
import org.springframework.stereotype.Repository;

@Repository
@Mapper
public interface OrgDaigouMapper {

    /**
     * wallet_id is not in the insert, so a new row keeps the column's default until updateEx
     * writes it. The id is supplied by the caller.
     */
    @Insert("INSERT INTO d_daigou("
            + "id, org_id, user_id,"
            + " invoice_id, invoice_url, status,"
            + " amount, amount_cny, manual_paid,"
            + " created_time, modified_time, paid_time,"
            + " rate, fee, payer,"
            + " payment_method, express, reference) VALUE("
            + "#{id}, #{orgId}, #{userId},"
            + " #{invoiceId}, #{invoiceUrl}, #{status},"
            + " #{amount}, #{amountCny}, #{manualPaid},"
            + " #{createdTime}, #{modifiedTime}, #{paidTime},"
            + " #{rate}, #{fee}, #{payer},"
            + " #{paymentMethod}, #{express}, #{reference})")
    int save(OrgDaigou orgDaigou);

    /**
     * Deletes by string id and returns 0 when no row matches.
     */
    @Delete("DELETE FROM d_daigou WHERE id=#{id}")
    int delete(@Param(
            "id") String id);

    /**
     * Returns null when no row has the id. The aliases map columns such as amount_cny to
     * amountCny.
     */
    @Select("SELECT id, org_id as orgId, user_id as userId, wallet_id as walletId,"
            + " invoice_id as invoiceId, invoice_url as invoiceUrl,"
            + " status, amount, amount_cny as amountCny,"
            + " manual_paid as manualPaid, created_time as createdTime,"
            + " modified_time as modifiedTime, paid_time as paidTime,"
            + " rate, fee, payer,"
            + " payment_method as paymentMethod, express, reference FROM d_daigou WHERE id=#{id}")
    OrgDaigou findOne(String id);


    /**
     * Overwrites every listed column without null checks, so null properties store NULL. org_id,
     * user_id, amount and created_time are not in the SET list and keep their inserted values.
     */
    @Update("UPDATE d_daigou SET "
            + " status=#{status}, manual_paid=#{manualPaid}, amount_cny=#{amountCny},"
            + " modified_time=#{modifiedTime}, paid_time=#{paidTime},"
            + " express=#{express}, reference=#{reference}, wallet_id=#{walletId}, payment_method=#{paymentMethod},"
            + " rate=#{rate}, fee=#{fee}, payer=#{payer},"
            + " invoice_id=#{invoiceId}, invoice_url=#{invoiceUrl} "
            + " WHERE id=#{id}")
    int updateEx(OrgDaigou orgDaigou);


    /**
     * Includes every status except 'canceled'. For example, size 10 returns at most the ten
     * highest-id rows created before time.
     */
    @Select("SELECT id, org_id as orgId, user_id as userId, wallet_id as walletId,"
            + " invoice_id as invoiceId, invoice_url as invoiceUrl,"
            + " status, amount, amount_cny as amountCny,"
            + " manual_paid as manualPaid, created_time as createdTime,"
            + " modified_time as modifiedTime, paid_time as paidTime,"
            + " rate, fee, payer,"
            + " payment_method as paymentMethod, express, reference FROM d_daigou where"
            + " created_time < #{time} and user_id = #{user_id}"
            + " and status != 'canceled' ORDER BY id desc LIMIT #{size}")
    List<OrgDaigou> getOrderListByUser(@Param("user_id") String user_id, @Param("time") String time, @Param("size") int size);

    /**
     * Keeps only orders whose status is exactly 'paid'.
     */
    @Select("SELECT id, org_id as orgId, user_id as userId, wallet_id as walletId,"
            + " invoice_id as invoiceId, invoice_url as invoiceUrl,"
            + " status, amount, amount_cny as amountCny,"
            + " manual_paid as manualPaid, created_time as createdTime,"
            + " modified_time as modifiedTime, paid_time as paidTime,"
            + " rate, fee, payer,"
            + " payment_method as paymentMethod, express, reference FROM d_daigou where"
            + " created_time < #{time} and user_id = #{user_id}"
            + " and status='paid' ORDER BY id desc LIMIT #{size}")
    List<OrgDaigou> getOrderListByUserEx1(@Param("user_id") String user_id, @Param("time") String time, @Param("size") int size);

    /**
     * Keeps only orders still in the 'created' or 'pending' status.
     */
    @Select("SELECT id, org_id as orgId, user_id as userId, wallet_id as walletId,"
            + " invoice_id as invoiceId, invoice_url as invoiceUrl,"
            + " status, amount, amount_cny as amountCny,"
            + " manual_paid as manualPaid, created_time as createdTime,"
            + " modified_time as modifiedTime, paid_time as paidTime,"
            + " rate, fee, payer,"
            + " payment_method as paymentMethod, express, reference FROM d_daigou where"
            + " created_time < #{time} and user_id = #{user_id}"
            + " and  status in ('created', 'pending') "
            + " ORDER BY id desc LIMIT #{size}")
    List<OrgDaigou> getOrderListByUserEx2(@Param("user_id") String user_id, @Param("time") String time, @Param("size") int size);


    /**
     * Keeps orders with manual_paid equal to '1' that are not canceled. The value is compared as a
     * quoted string.
     */
    @Select("SELECT id, org_id as orgId, user_id as userId, wallet_id as walletId,"
            + " invoice_id as invoiceId, invoice_url as invoiceUrl,"
            + " status, amount, amount_cny as amountCny,"
            + " manual_paid as manualPaid, created_time as createdTime,"
            + " modified_time as modifiedTime, paid_time as paidTime,"
            + " rate, fee, payer,"
            + " payment_method as paymentMethod, express, reference FROM d_daigou where"
            + " created_time < #{time} and user_id = #{user_id}"
            + " and manual_paid='1' and status !='canceled' ORDER BY id desc LIMIT #{size}")
    List<OrgDaigou> getOrderListByUserManualPaid(@Param("user_id") String user_id, @Param("time") String time, @Param("size") int size);

}
