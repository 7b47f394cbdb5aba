package net.misara.merchant.service;

import net.misara.common.api.mandrill.schema.MergeVarUrls;
import net.misara.common.domain.CurrencyType;
import net.misara.common.domain.OperationBehavior;
import net.misara.common.domain.OperationElement;

/**
 * Every send method reports its result as a boolean, so callers must check it.
 */
public interface IEmailModule {

    boolean sendNotifyEmail(String key, OperationElement paymentElement, String notifyMessage,
                            OperationBehavior operationBehavior, String url);

    boolean sendPaymentNotifyEmail(String emailAddress,String orderId,String payAmount, String lessUrl);

    boolean sendUpdatePasswordNotifyEmail(String emailAddress);

    boolean sendCreateWalletEmail(String emailAddress,String organisationUserName);

    boolean sendDelBankAccountEmail(String emailAddress,String bankAccountNo);

    boolean sendAddBankAccountEmail(String emailAddress,String bankAccountNo);

    boolean sendRegisterEmail(String emailAddress,String fullName);

    boolean sendInviteNewUserEmail(String emailAddress, String url, String organisationUserName);

    boolean sendWelcomeEmail(String emailAddress,String fullName);

    boolean sendResetPasswordEmail(String emailAddress,String url,CurrencyType mch);

    boolean sendLockedEmail(String emailAddress);

    /**
     * The parameters p1 to p6 are taken by position, so their order must match the implementation.
     */
    boolean sendStartBindAccountEmail(String emailAddress,String p1, String p2, String p3,String p4, String p5, String p6);

    boolean sendDDEmail(String emailAddress,String p1,String p2, String p3,String p4, String p5);

    /**
     * ticketId is a primitive int, so it cannot be null. The lang argument is passed alongside the
     * parameters p1 to p4.
     */
    boolean sendTicketConfirmationEmail(int ticketId, String emailAddress,String p1, String p2, String p3, String p4, String lang,
                                        MergeVarUrls.NameAndUrl[] nameUrl);

    boolean sendTicketConfirmationFailedEmail(int ticketId,String emailAddress,String p1,String p2,String p3,String p4, String lang, String reason);

    /**
     * Takes only two values after the address, unlike the ticket confirmation sends.
     */
    boolean sendTicketPaymentSuccessEmailForAgent(String emailAddress,String p1,String p2);
}
