/*
 * Holds a flat set of text fields, with getters, setters, toString, equals and hashCode generated
 * by Lombok, so the class carries no logic of its own.
 */
package net.misara.merchant.controller.payment.notify.impl.polipay;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import net.misara.common.model.EntityBase;

@Getter
@Setter
@ToString
@EqualsAndHashCode(callSuper = false)
public class PoliTransactionData extends EntityBase {

  private String TransactionRefNo;

  private String CurrencyCode;

  private String CountryName;

  private String CountryCode;

  /**
   * Amounts are kept as raw text with no parsing or validation, so callers must convert them
   * before any arithmetic.
   */
  private String PaymentAmount;

  private String AmountPaid;

  /**
   * Date-time values are also plain strings whose format is never checked here.
   */
  private String EstablishedDateTime;

  private String MerchantEstablishedDateTime;

  private String StartDateTime;

  private String EndDateTime;

  private String BankReceipt;

  private String BankReceiptDateTime;

  private String TransactionStatusCode;

  private String ErrorCode;

  private String ErrorMessage;

  private String FinancialInstitutionCode;

  private String FinancialInstitutionCountryCode;

  private String FinancialInstitutionName;

  private String MerchantReference;

  private String MerchantData;

  private String MerchantAccountName;

  private String MerchantAccountSortCode;

  private String MerchantAccountSuffix;

  private String MerchantAccountNumber;

  private String PayerFirstName;

  private String PayerFamilyName;

  private String PayerAccountSortCode;

  private String PayerAccountNumber;

  private String PayerAccountSuffix;

  private String createDate;

}
