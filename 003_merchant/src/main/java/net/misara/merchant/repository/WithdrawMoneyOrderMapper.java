/*
 * Records withdrawal orders and queries them by organisation, wallet code, order id or transaction
 * id. A new order is written in full by insert. It is later found with selectByOrder or checked
 * with isWithdrawExisted, and its status is moved on with updateOrderStatus.
 */
package net.misara.merchant.repository;

import java.util.List;

import net.misara.common.model.WithdrawMoneyOrder;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;
import org.springframework.stereotype.Repository;

@Repository
@Mapper
public interface WithdrawMoneyOrderMapper {

    /**
     * Copies the payee's bank details into the order row at insert time, so the order keeps those
     * details even if the bank account changes later.
     */
    @Insert("insert into d_withdraw_money_order" +
            " (order_id, org_id, code, account_id, name, currency, amount, transfer_fee, service_fee, status, payee, account_name, linkman_address, linkman_country, country, " +
            "register_bank, account_number, branch_bank_address, swift_code, intermediary_bank, email, tel, phone, fax, more_information, reference, reject_reason, ip, type, create_date, modify_date, transaction_id)" +
            " value" +
            "(#{orderId}, #{orgId}, #{code}, #{accountId}, #{name}, #{currency}, #{amount}, #{transferFee}, #{serviceFee}, #{status}, #{payee}, #{accountName}, #{linkmanAddress}, #{linkmanCountry}, #{country}, " +
            "#{registerBank}, #{accountNumber}, #{branchBankAddress}, #{swiftCode}, #{intermediaryBank}, #{email}, #{tel}, #{phone}, #{fax}, #{moreInformation}, #{reference}, #{rejectReason}, #{ip}, #{type}, #{createDate}, #{modifyDate}, #{transactionId})")
    int insert(WithdrawMoneyOrder withdrawMoneyOrder);

    /**
     * Every optional filter is joined with "and", and the where element drops a leading "and" when
     * orgId is null. It also omits the where keyword entirely when all three arguments are null,
     * in which case every withdrawal order is returned. For example, passing only a code yields
     * "where code = ?".
     */
    @Select("<script> select " +
            "order_id as orderId, " +
            "org_id as orgId, " +
            "code, " +
            "account_id as accountId, " +
            "name, " +
            "currency, " +
            "amount, " +
            "transfer_fee as transferFee, " +
            "service_fee as serviceFee, " +
            "status, " +
            "payee, " +
            "account_name, " +
            "linkman_address as linkmanAddress, " +
            "linkman_country as linkmanCountry, " +
            "country, " +
            "register_bank as registerBank, " +
            "account_number as accountNumber, " +
            "branch_bank_address as branchBankAddress, " +
            "swift_code as swiftCode, " +
            "intermediary_bank as intermediaryBank, " +
            "email, " +
            "tel, " +
            "phone, " +
            "fax, " +
            "more_information as moreInformation, " +
            "reference, " +
            "reject_reason as rejectReason, " +
            "ip, " +
            "type, " +
            "create_date as createDate, " +
            "modify_date as modifyDate, " +
            "transaction_id as transactionId " +
            "from d_withdraw_money_order <where> " +
            "<if test=\" orgId != null\"> org_id=#{orgId} </if>" +
            "<if test=\" code != null\"> and code=#{code} </if>" +
            "<if test=\" orderId != null\"> and order_id=#{orderId} </if>" +
            "</where></script>")
    List<WithdrawMoneyOrder> selectByOrder(@Param("orgId") Integer orgId,
                                           @Param("code") String code,
                                           @Param("orderId") String orderId);

    /**
     * Returns the number of withdrawal orders tied to the transaction, so a value above 0 means a
     * withdrawal already exists for it.
     */
    @Select("select count(*) from d_withdraw_money_order where transaction_id=#{id}")
    int isWithdrawExisted(@Param("id") String id);

    /**
     * Changes only the status column and leaves modify_date as it was. It returns the number of
     * rows updated, which is 0 for an unknown order id.
     */
    @Update("UPDATE d_withdraw_money_order SET status=#{status} " +
            "WHERE order_id=#{id}")
    int updateOrderStatus(@Param("id") String id,
                          @Param("status") Integer status);
}
