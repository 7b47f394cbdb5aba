/*
 * Contract for work done off the caller's thread after a transaction or ticket event: merchant
 * callback, notify and app notice per order, a payment result email, and ticket confirmation,
 * failure and agent emails. Every method returns void, so callers get no result or error back.
 */
package net.misara.merchant.service;

import net.misara.common.api.mandrill.schema.MergeVarUrls;
import net.misara.common.model.TransactionOrder;

public interface AsyncService {

    public void invokeCallback(TransactionOrder transactionOrder, boolean isSuccess);

    public void notifyWechat(TransactionOrder transactionOrder);

    public void sendResultEmail(TransactionOrder transactionOrder);

    public void addAppNotify(TransactionOrder transactionOrder);

    /**
     * pdfs is an array of name and URL pairs that is passed along with the other ticket fields.
     */
    public void sendTicketConfirmationEmail(int category, String email, String customerName, String transactionId,
                                            String ticketSession, String ticketDetails,
                                            String ticketDate, MergeVarUrls.NameAndUrl[] pdfs);

    public void sendTicketConfirmationFailedEmail(
            int category, String email, String customerName, String transactionId,
            String ticketSession, String ticketDetails,
            String ticketDate, String reason);

    public void sendTicketPaymentSuccessEmailForAgent(
            String email, String agentName, String transactionId);
}
