/*
 * Persists one PoliTransactionData object as a single d_polipay_order_info row, alongside the
 * BaseMapper operations for that type. saveOne has one unannotated parameter, so each placeholder
 * is resolved as a property of that object. Because it returns void, callers get no row count; a
 * database failure reaches them only as an exception thrown by MyBatis.
 */
package net.misara.merchant.repository;

import net.misara.common.repository.BaseMapper;
import net.misara.merchant.controller.payment.notify.impl.polipay.PoliTransactionData;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.springframework.stereotype.Repository;

/**
 * The insert lists thirty columns and thirty placeholders. create_date receives the object's
 * createDate rather than a database timestamp, so a null createDate stores NULL instead of any
 * column default.
 */
@Repository
@Mapper
public interface PolipayOrderInfoMapper extends BaseMapper<PoliTransactionData> {

    /**
     * Targets the misara20 schema explicitly, so it does not depend on the connection's default
     * schema. The column list and VALUES list are matched by position, so a new field must go at
     * the same index in both. Placeholders are capitalised and must match the PoliTransactionData
     * property names exactly; createDate alone is lower-case.
     */
    @Insert("INSERT INTO misara20.d_polipay_order_info (transaction_ref_no, currency_code, country_name, country_code,\n" +
            "                                            payment_amount, amount_paid, established_date_time,\n" +
            "                                            merchant_established_date_time, start_date_time, end_date_time,\n" +
            "                                            bank_receipt, bank_receipt_date_time, transaction_status_code, error_code,\n" +
            "                                            error_message, financial_institution_code,\n" +
            "                                            financial_institution_country_code, financial_institution_name,\n" +
            "                                            merchant_reference, merchant_data, merchant_account_name,\n" +
            "                                            merchant_account_sort_code, merchant_account_suffix,\n" +
            "                                            merchant_account_number, payer_first_name, payer_family_name,\n" +
            "                                            payer_account_sort_code, payer_account_number, payer_account_suffix,\n" +
            "                                            create_date)\n" +
            "VALUES (#{TransactionRefNo},\n" +
            "#{CurrencyCode},\n" +
            "#{CountryName},\n" +
            "#{CountryCode},\n" +
            "#{PaymentAmount},\n" +
            "#{AmountPaid},\n" +
            "#{EstablishedDateTime},\n" +
            "#{MerchantEstablishedDateTime},\n" +
            "#{StartDateTime},\n" +
            "#{EndDateTime},\n" +
            "#{BankReceipt},\n" +
            "#{BankReceiptDateTime},\n" +
            "#{TransactionStatusCode},\n" +
            "#{ErrorCode},\n" +
            "#{ErrorMessage},\n" +
            "#{FinancialInstitutionCode},\n" +
            "#{FinancialInstitutionCountryCode},\n" +
            "#{FinancialInstitutionName},\n" +
            "#{MerchantReference},\n" +
            "#{MerchantData},\n" +
            "#{MerchantAccountName},\n" +
            "#{MerchantAccountSortCode},\n" +
            "#{MerchantAccountSuffix},\n" +
            "#{MerchantAccountNumber},\n" +
            "#{PayerFirstName},\n" +
            "#{PayerFamilyName},\n" +
            "#{PayerAccountSortCode},\n" +
            "#{PayerAccountNumber},\n" +
            "#{PayerAccountSuffix},\n" +
            "#{createDate})")
    void saveOne(PoliTransactionData poliTransactionData);
}
