/*
 * Declares email sending for account, wallet, bank account, payment, direct debit and ticket
 * events. Every method takes a recipient address and returns a boolean. Nearly all other values
 * are plain strings taken by position, so callers must keep argument order aligned with each
 * signature.
 */
package net.misara.merchant.service;

import net.misara.common.api.mandrill.schema.MergeVarUrls;
import net.misara.common.domain.CurrencyType;
import net.misara.common.domain.OperationBehavior;
import net.misara.common.domain.OperationElement;

public interface IEmailModule {

    /**
     * Element and behaviour are typed values; the element id and operator are plain strings.
     */
    boolean sendNotifyEmail(String emailAddress, OperationElement element, String elementID,
                            OperationBehavior behavior, String operator);

    boolean sendPaymentNotifyEmail(String emailAddress,String transactionID,String amount, String walletName);

    boolean sendUpdatePasswordNotifyEmail(String emailAddress);

    boolean sendCreateWalletEmail(String emailAddress,String walletName);

    boolean sendDelBankAccountEmail(String emailAddress,String bankAccountNo);

    boolean sendAddBankAccountEmail(String emailAddress,String bankAccountNo);

    boolean sendRegisterEmail(String emailAddress,String content);

    boolean sendInviteNewUserEmail(String emailAddress, String orgName, String url);

    boolean sendWelcomeEmail(String emailAddress,String userName);

    /**
     * The only method here taking a CurrencyType, passed with the reset link.
     */
    boolean sendResetPasswordEmail(String emailAddress,String url,CurrencyType currencyType);

    boolean sendLockedEmail(String emailAddress);

    /**
     * The six values after the address are taken by position, so their order must match the implementation.
     */
    boolean sendStartBindAccountEmail(String emailAddress,String date, String userId, String fullName,String bankName, String bankAccountName, String bankAccountNumber);

    /**
     * The amount arrives as a String, as in sendPaymentNotifyEmail.
     */
    boolean sendDDEmail(String emailAddress,String phoneNumber,String date, String fullName,String amount, String bankAccountNumber);

    /**
     * category is a primitive int, so it cannot be null. The ticketDate argument is passed alongside
     * the customer name, transaction id, ticket session and ticket details.
     */
    boolean sendTicketConfirmationEmail(int category, String email,String customerName, String transactionId, String ticketSession, String ticketDetails, String ticketDate,
                                        MergeVarUrls.NameAndUrl[] pdfs);

    /**
     * Shares its first seven parameters with sendTicketConfirmationEmail but takes a reason string
     * in place of the PDF array.
     */
    boolean sendTicketConfirmationFailedEmail(int category,String email,String customerName,String transactionId,String ticketSession,String ticketDetails, String ticketDate, String reason);

    /**
     * Unlike the other ticket methods, takes no category.
     */
    boolean sendTicketPaymentSuccessEmailForAgent(String email,String agentName,String transactionId);
}
