/*
 * Sends transactional emails through Mandrill's send-template endpoint, with one public method per
 * message type. Most methods follow the same steps: build a new MandrillApiClient from the
 * injected URL and key, set a Reply-To header from the configured client-services address, and
 * wrap the recipient and template merge variables in a SendTemplateIn. That request is then POSTed
 * to /messages/send-template.json. Nested try blocks separate a RestClientException from any other
 * failure, and what the returned boolean means differs by method. sendResetPasswordEmail instead
 * passes a JSON payload to EventRegisterModule.
 */
package net.misara.merchant.service.impl;

import com.google.gson.Gson;

import io.vavr.control.Option;

import java.util.HashMap;
import java.util.Map;

import net.misara.common.api.RestApiClient;
import net.misara.common.api.mandrill.MandrillApiClient;
import net.misara.common.api.mandrill.schema.MergeVar;
import net.misara.common.api.mandrill.schema.MergeVarUrls;
import net.misara.common.api.mandrill.schema.Message;
import net.misara.common.api.mandrill.schema.MessageTo;
import net.misara.common.api.mandrill.schema.SendTemplateIn;
import net.misara.common.api.mandrill.schema.SendTemplateOut;
import net.misara.common.domain.CurrencyType;
import net.misara.common.domain.MisaraEventType;
import net.misara.common.domain.OperationBehavior;
import net.misara.common.domain.OperationElement;
import net.misara.common.domain.RestApiMethod;
import net.misara.common.domain.VirtualGoodsEnum;
import net.misara.common.exception.RestClientException;
import net.misara.merchant.common.utils.LogBuilder;
import net.misara.merchant.service.IEmailModule;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Spring service whose fields are configuration injected at startup. Every method that talks to
 * Mandrill reads them, and no state is kept from one call to the next.
 */
@Service
public class CEmailModule implements IEmailModule {

	/**
	 * Shared by all methods. Each entry is built by LogBuilder.buildLogInfo from the address, a
	 * method label, an outcome word and one detail string.
	 */
	private static final Logger log = LoggerFactory
			.getLogger(CEmailModule.class);

	/**
	 * Becomes the Reply-To header of each Mandrill message built here. sendRegisterEmail also
	 * passes it as the second argument of the four-argument Message constructor.
	 */
	@Value("${services.client.email}")
	private String clientServicesAddress;

	/**
	 * Passed with mandrillApiUrl to each MandrillApiClient constructor. A new client is built on
	 * every send instead of being held in a field.
	 */
	@Value("${mandrill.configure.apikey}")
	private String mandrillApiKey;

	@Value("${mandrill.api.url}")
	private String mandrillApiUrl;

	/**
	 * Used only by sendResetPasswordEmail, which raises an event instead of calling Mandrill.
	 */
	@Autowired
	private EventRegisterModule eventRegisterModule;

	/**
	 * Fills the "account-change-notification" template with the flags of the changed element and
	 * behaviour. A null element, elementID or behavior throws while the message is being built.
	 * The outer catch takes that, logs it and returns false.
	 */
	@Override
	public boolean sendNotifyEmail(String emailAddress, OperationElement element, String elementID,
			OperationBehavior behavior, String operator) {
		try {
			// The client is built inside the outer try, so a failure while constructing it also
			// ends in return false.
			RestApiClient api = new MandrillApiClient(mandrillApiUrl, mandrillApiKey);
			Map<String, String> headers = new HashMap<String, String>();
			// The header map is created fresh per call and handed to the Message, and Reply-To is
			// its only entry.
			headers.put("Reply-To", clientServicesAddress);
			// msg
			SendTemplateIn in = new SendTemplateIn("account-change-notification",
					new Message(headers, new MessageTo[] { new MessageTo(emailAddress, "User") },
							new MergeVar[] { new MergeVar("business_object_name", element.getFlag()),
									new MergeVar("business_object_element", elementID.toString()),
									new MergeVar("modify_id", behavior.getFlag()),
									new MergeVar("user_name", operator) }));
			// Only RestClientException is caught here. Anything else thrown by the call, or by
			// out.toString() on a null response, falls through to the outer catch. Both paths
			// return false.
			try {
				SendTemplateOut out = api.execSync("/messages/send-template.json", RestApiMethod.POST, in,
						SendTemplateOut.class, 60000);
				// The response is also printed to standard output, besides the logger. Each
				// Mandrill-sending method in this class does the same.
				System.out.println("Http response => " + out.toString());
				log.info(LogBuilder.buildLogInfo(emailAddress, "sendNotifyEmail", "success", operator));
			} catch (RestClientException e) {
				// Logs the operator as the detail, while the outer catch below logs an empty
				// string.
				log.error(LogBuilder.buildLogInfo(emailAddress, "sendNotifyEmail", "catch", operator));
				return false;
			}
		} catch (Exception e) {
			log.error(LogBuilder.buildLogInfo(emailAddress, "sendNotifyEmail", "catch", ""));
			return false;
		}
		// Reached only after execSync returned and both the printed response and the success log
		// were written.
		return true;
	}

	/**
	 * Same shape as sendNotifyEmail, using the payment-notification template and three merge
	 * variables: transaction_id, transaction_amount and wallet_name. amount is a String and is
	 * inserted as given. Both catch blocks return false, so true means execSync returned a
	 * response that printed and logged without error.
	 */
	@Override
	public boolean sendPaymentNotifyEmail(String emailAddress, String transactionID, String amount, String walletName) {
		try {
			RestApiClient api = new MandrillApiClient(mandrillApiUrl, mandrillApiKey);
			Map<String, String> headers = new HashMap<String, String>();
			headers.put("Reply-To", clientServicesAddress);
			// msg
			SendTemplateIn in = new SendTemplateIn("payment-notification",
					new Message(headers, new MessageTo[] { new MessageTo(emailAddress, "User") }, new MergeVar[] {
							new MergeVar("transaction_id", transactionID), new MergeVar("transaction_amount", amount),
							new MergeVar("wallet_name", walletName) }));
			try {
				SendTemplateOut out = api.execSync("/messages/send-template.json", RestApiMethod.POST, in,
						SendTemplateOut.class, 60000);
				System.out.println("Http response => " + out.toString());
				log.info(LogBuilder.buildLogInfo(emailAddress, "sendPaymentNotifyEmail", "success", ""));
			} catch (RestClientException e) {
				// e.getMessage() can be null, and it is passed to LogBuilder unchanged.
				log.error(LogBuilder.buildLogInfo(emailAddress, "sendPaymentNotifyEmail", "catch", e.getMessage()));
				return false;
			}
		} catch (Exception e) {
			log.error(LogBuilder.buildLogInfo(emailAddress, "sendPaymentNotifyEmail", "catch", e.getMessage()));
			return false;
		}
		return true;
	}

	/**
	 * Sends update-password with an empty merge-variable array and an empty recipient name.
	 * Neither catch returns false: the inner one only logs and falls through to the final return,
	 * and the outer one returns true. Every path therefore returns true, and failures show up only
	 * in the error log.
	 */
	@Override
	public boolean sendUpdatePasswordNotifyEmail(String emailAddress) {
		try {
			RestApiClient api = new MandrillApiClient(mandrillApiUrl, mandrillApiKey);
			Map<String, String> headers = new HashMap<String, String>();
			headers.put("Reply-To", clientServicesAddress);
			// msg
			SendTemplateIn in = new SendTemplateIn("update-password",
					new Message(headers, new MessageTo[] { new MessageTo(emailAddress, "") }, new MergeVar[] {}));
			try {
				SendTemplateOut out = api.execSync("/messages/send-template.json", RestApiMethod.POST, in,
						SendTemplateOut.class, 60000);
				System.out.println("Http response => " + out.toString());
				log.info(LogBuilder.buildLogInfo(emailAddress, "sendUpdatePasswordNotifyEmail", "success", ""));
			} catch (RestClientException e) {
				// There is no return here, unlike sendNotifyEmail and sendPaymentNotifyEmail, so
				// control continues to the return true below.
				log.error(LogBuilder.buildLogInfo(emailAddress, "sendUpdatePasswordNotifyEmail", "catch", ""));
			}
		} catch (Exception e) {
			log.error(LogBuilder.buildLogInfo(emailAddress, "sendUpdatePasswordNotifyEmail", "catch", ""));
			// The outer catch also returns true, including when execSync returns null and toString
			// throws.
			return true;
		}
		return true;
	}

	/**
	 * Sends create-new-wallet with wallet_name as its only merge variable, and logs walletName as
	 * the detail on every outcome. As in sendUpdatePasswordNotifyEmail, every path returns true.
	 */
	@Override
	public boolean sendCreateWalletEmail(String emailAddress, String walletName) {
		try {
			RestApiClient api = new MandrillApiClient(mandrillApiUrl, mandrillApiKey);
			Map<String, String> headers = new HashMap<String, String>();
			headers.put("Reply-To", clientServicesAddress);
			// msg
			SendTemplateIn in = new SendTemplateIn("create-new-wallet",
					new Message(headers, new MessageTo[] { new MessageTo(emailAddress, "") },
							new MergeVar[] { new MergeVar("wallet_name", walletName) }));
			try {
				SendTemplateOut out = api.execSync("/messages/send-template.json", RestApiMethod.POST, in,
						SendTemplateOut.class, 60000);
				System.out.println("Http response => " + out.toString());
				log.info(LogBuilder.buildLogInfo(emailAddress, "sendCreateWalletEmail", "success", walletName));
			} catch (RestClientException e) {
				log.error(LogBuilder.buildLogInfo(emailAddress, "sendCreateWalletEmail", "catch", walletName));
			}
		} catch (Exception e) {
			log.error(LogBuilder.buildLogInfo(emailAddress, "sendCreateWalletEmail", "catch", walletName));
			return true;
		}
		return true;
	}

	/**
	 * Sends delete-bank-account with the account number under bank_account_number. The full
	 * bankAccountNum also goes into each log line, and every path returns true.
	 */
	@Override
	public boolean sendDelBankAccountEmail(String emailAddress, String bankAccountNum) {
		try {
			RestApiClient api = new MandrillApiClient(mandrillApiUrl, mandrillApiKey);
			Map<String, String> headers = new HashMap<String, String>();
			headers.put("Reply-To", clientServicesAddress);
			// msg
			SendTemplateIn in = new SendTemplateIn("delete-bank-account",
					new Message(headers, new MessageTo[] { new MessageTo(emailAddress, "") },
							new MergeVar[] { new MergeVar("bank_account_number", bankAccountNum) }));
			try {
				SendTemplateOut out = api.execSync("/messages/send-template.json", RestApiMethod.POST, in,
						SendTemplateOut.class, 60000);
				System.out.println("Http response => " + out.toString());
				log.info(LogBuilder.buildLogInfo(emailAddress, "sendDelBankAccountEmail", "success", bankAccountNum));
			} catch (RestClientException e) {
				log.error(LogBuilder.buildLogInfo(emailAddress, "sendDelBankAccountEmail", "catch", bankAccountNum));
			}
		} catch (Exception e) {
			log.error(LogBuilder.buildLogInfo(emailAddress, "sendDelBankAccountEmail", "catch", bankAccountNum));
			return true;
		}
		return true;
	}

	/**
	 * Mirrors sendDelBankAccountEmail but uses the add-bank-account template. Only the template
	 * name and log label differ, and every path returns true.
	 */
	@Override
	public boolean sendAddBankAccountEmail(String emailAddress, String bankAccountNum) {
		try {
			RestApiClient api = new MandrillApiClient(mandrillApiUrl, mandrillApiKey);
			Map<String, String> headers = new HashMap<String, String>();
			headers.put("Reply-To", clientServicesAddress);
			// msg
			SendTemplateIn in = new SendTemplateIn("add-bank-account",
					new Message(headers, new MessageTo[] { new MessageTo(emailAddress, "") },
							new MergeVar[] { new MergeVar("bank_account_number", bankAccountNum) }));
			try {
				SendTemplateOut out = api.execSync("/messages/send-template.json", RestApiMethod.POST, in,
						SendTemplateOut.class, 60000);
				System.out.println("Http response => " + out.toString());
				log.info(LogBuilder.buildLogInfo(emailAddress, "sendAddBankAccountEmail", "success", bankAccountNum));
			} catch (RestClientException e) {
				log.error(LogBuilder.buildLogInfo(emailAddress, "sendAddBankAccountEmail", "catch", bankAccountNum));
			}
		} catch (Exception e) {
			log.error(LogBuilder.buildLogInfo(emailAddress, "sendAddBankAccountEmail", "catch", bankAccountNum));
			return true;
		}
		return true;
	}

	/**
	 * Sends verify-email, passing content under a merge variable with the same name, and uses the
	 * four-argument Message constructor with clientServicesAddress as its second argument. content
	 * is written to the log both on success and on a RestClientException. Every path returns true.
	 */
	@Override
	public boolean sendRegisterEmail(String emailAddress, String content) {
		try {
			RestApiClient api = new MandrillApiClient(mandrillApiUrl, mandrillApiKey);
			Map<String, String> headers = new HashMap<String, String>();
			headers.put("Reply-To", clientServicesAddress);
			// msg
			SendTemplateIn in = new SendTemplateIn("verify-email",
					new Message(headers, clientServicesAddress, new MessageTo[] { new MessageTo(emailAddress, "") },
							new MergeVar[] { new MergeVar("verify-email", content) }));
			try {
				SendTemplateOut out = api.execSync("/messages/send-template.json", RestApiMethod.POST, in,
						SendTemplateOut.class, 60000);
				System.out.println("Http response => " + out.toString());
				log.info(LogBuilder.buildLogInfo(emailAddress, "sendRegisterEmail", "success", content));
			} catch (RestClientException e) {
				log.error(LogBuilder.buildLogInfo(emailAddress, "sendRegisterEmail", "catch", content));
			}
		} catch (Exception e) {
			log.error(LogBuilder.buildLogInfo(emailAddress, "sendNotifyEmail", "catch", ""));
			return true;
		}
		return true;
	}

	/**
	 * Sends invite-new-user with organization_name and, under the verify-email merge key, the url
	 * argument. orgName is the log detail, and every path returns true.
	 */
	@Override
	public boolean sendInviteNewUserEmail(String emailAddress, String orgName, String url) {
		try {
			RestApiClient api = new MandrillApiClient(mandrillApiUrl, mandrillApiKey);
			Map<String, String> headers = new HashMap<String, String>();
			headers.put("Reply-To", clientServicesAddress);
			// msg
			SendTemplateIn in = new SendTemplateIn("invite-new-user",
					new Message(headers, new MessageTo[] { new MessageTo(emailAddress, "") },
							new MergeVar[] { new MergeVar("organization_name", orgName),
									new MergeVar("verify-email", url) }));

			try {
				SendTemplateOut out = api.execSync("/messages/send-template.json", RestApiMethod.POST, in,
						SendTemplateOut.class, 60000);
				System.out.println("Http response => " + out.toString());
				log.info(LogBuilder.buildLogInfo(emailAddress, "sendInviteNewUserEmail", "success", orgName));
			} catch (RestClientException e) {
				log.error(LogBuilder.buildLogInfo(emailAddress, "sendInviteNewUserEmail", "catch", orgName));
			}
		} catch (Exception e) {
			log.error(LogBuilder.buildLogInfo(emailAddress, "sendInviteNewUserEmail", "catch", orgName));
			return true;
		}
		return true;
	}

	/**
	 * Sends welcome-email with user_name as its one merge variable. Every path returns true, and
	 * failures appear only in the error log.
	 */
	@Override
	public boolean sendWelcomeEmail(String emailAddress, String userName) {
		try {
			RestApiClient api = new MandrillApiClient(mandrillApiUrl, mandrillApiKey);
			Map<String, String> headers = new HashMap<String, String>();
			headers.put("Reply-To", clientServicesAddress);
			// msg
			SendTemplateIn in = new SendTemplateIn("welcome-email",
					new Message(headers, new MessageTo[] { new MessageTo(emailAddress, "") },
							new MergeVar[] { new MergeVar("user_name", userName) }));

			try {
				SendTemplateOut out = api.execSync("/messages/send-template.json", RestApiMethod.POST, in,
						SendTemplateOut.class, 60000);
				System.out.println("Http response => " + out.toString());
				log.info(LogBuilder.buildLogInfo(emailAddress, "sendWelcomeEmail", "success", userName));
			} catch (RestClientException e) {
				log.error(LogBuilder.buildLogInfo(emailAddress, "sendWelcomeEmail", "catch", userName));
			}
		} catch (Exception e) {
			log.error(LogBuilder.buildLogInfo(emailAddress, "sendWelcomeEmail", "catch", userName));
			return true;
		}
		return true;
	}

	/**
	 * Does not call Mandrill directly. It raises a password-reset event whose JSON payload is sent
	 * on by eventRegisterModule. It returns false on failure.
	 */
	@Override
	public boolean sendResetPasswordEmail(String emailAddress, String url, CurrencyType currencyType) {
		try {
			// Builds a four-key vavr map and converts it to a java.util.Map so that Gson writes it
			// as a plain JSON object, then passes that string with the password-reset event type.
			// CountryCode is the first two characters of the currency type's English description,
			// so a description starting "Ab" gives "Ab". A null currencyType gives "" through the
			// empty Option. A description shorter than two characters makes substring throw, and
			// the catch turns that into false. DisplayFooter is the boolean true, so it is written
			// as a JSON boolean.
			eventRegisterModule.DoEvent(MisaraEventType.MERCHANT_EMAIL_MERCHANT_USER_PASSWORD_RESET,
					new Gson().toJson(io.vavr.collection.HashMap.of("CountryCode", Option.of(currencyType)
							.map(CurrencyType::getDescEng).map(it -> it.substring(0, 2)).getOrElse(""),
							"DisplayFooter", true, "EmailTo", emailAddress, "ResetLink", url).toJavaMap()));
		} catch (Exception e) {
			log.error(LogBuilder.buildLogInfo(emailAddress, "sendRegisterEmail", "catch", ""));
			return false;
		}
		return true;
	}

	/**
	 * Sends the DD_topup template with five customer-* merge variables. date and amount are
	 * strings inserted as given. Both catch blocks log e.getMessage() as the detail, and every
	 * path returns true.
	 */
	@Override
	public boolean sendDDEmail(String emailAddress, String phoneNumber, String date, String fullName, String amount,
			String bankAccountNumber) {
		try {
			RestApiClient api = new MandrillApiClient(mandrillApiUrl, mandrillApiKey);
			Map<String, String> headers = new HashMap<String, String>();
			headers.put("Reply-To", clientServicesAddress);
			// msg
			SendTemplateIn in = new SendTemplateIn("DD_topup",
					new Message(headers, new MessageTo[] { new MessageTo(emailAddress, "") },
							new MergeVar[] { new MergeVar("customer-tel", phoneNumber),
									new MergeVar("customer-amount", amount), new MergeVar("customer-date", date),
									new MergeVar("customer-accountNumber", bankAccountNumber),
									new MergeVar("customer-name", fullName) }));
			try {
				SendTemplateOut out = api.execSync("/messages/send-template.json", RestApiMethod.POST, in,
						SendTemplateOut.class, 60000);
				System.out.println("Http response => " + out.toString());
				log.info(LogBuilder.buildLogInfo(emailAddress, "sendWelcomeEmail", "success", phoneNumber));
			} catch (RestClientException e) {
				log.error(LogBuilder.buildLogInfo(emailAddress, "sendWelcomeEmail", "catch", e.getMessage()));
			}
		} catch (Exception e) {
			log.error(LogBuilder.buildLogInfo(emailAddress, "sendWelcomeEmail", "catch", e.getMessage()));
			return true;
		}
		return true;
	}

	/**
	 * Sends DD_customer_confirm using dotted customer.* merge keys. fullName fills both
	 * customer.bankownername and customer.name, and the recipient address is repeated as
	 * customer.mailbox. userId is the log detail, and every path returns true.
	 */
	@Override
	public boolean sendStartBindAccountEmail(String emailAddress, String date, String userId, String fullName,
			String bankName, String bankAccountName, String bankAccountNumber) {
		try {
			RestApiClient api = new MandrillApiClient(mandrillApiUrl, mandrillApiKey);
			Map<String, String> headers = new HashMap<String, String>();
			headers.put("Reply-To", clientServicesAddress);
			// msg
			SendTemplateIn in = new SendTemplateIn("DD_customer_confirm",
					new Message(headers, new MessageTo[] { new MessageTo(emailAddress, "") },
							new MergeVar[] { new MergeVar("customer.date", date), new MergeVar("customer.id", userId),
									new MergeVar("customer.bankownername", fullName),
									new MergeVar("customer.name", fullName), new MergeVar("customer.bankname", bankName),
									new MergeVar("customer.mailbox", emailAddress),
									new MergeVar("customer.banknumber", bankAccountNumber) }));
			try {
				SendTemplateOut out = api.execSync("/messages/send-template.json", RestApiMethod.POST, in,
						SendTemplateOut.class, 60000);
				System.out.println("Http response => " + out.toString());
				log.info(LogBuilder.buildLogInfo(emailAddress, "sendStartBindAccountEmail", "success", userId));
			} catch (RestClientException e) {
				log.error(LogBuilder.buildLogInfo(emailAddress, "sendStartBindAccountEmail", "catch", userId));
			}
		} catch (Exception e) {
			log.error(LogBuilder.buildLogInfo(emailAddress, "sendStartBindAccountEmail", "catch", userId));
			return true;
		}
		return true;
	}

	@Override
	public boolean sendLockedEmail(String emailAddress) {
		return false;
	}

	/**
	 * Picks a template from category, sends five MergeVar entries plus a MergeVarUrls entry for
	 * the pdfs, and returns false from either catch. True therefore means execSync returned and
	 * the response was printed and logged.
	 */
	@Override
	public boolean sendTicketConfirmationEmail(int category, String email, String customerName, String transactionId,
			String ticketSession, String ticketDetails, String ticketDate, MergeVarUrls.NameAndUrl[] pdfs) {
		try {
			String templateName = "";
			// The MALL and INSURANCE codes both map to Mall_notice, and any other int, including
			// one that matches no VirtualGoodsEnum code, gets Ticket_notice. For example, a
			// category equal to INSURANCE.getCode() skips the first test, matches the second and
			// sends Mall_notice.
			if (category == VirtualGoodsEnum.MALL.getCode()) {
				templateName = "Mall_notice";
			}else if(category == VirtualGoodsEnum.INSURANCE.getCode()){
				templateName = "Mall_notice";
			} else {
				templateName = "Ticket_notice";
			}
			if (StringUtils.isNotBlank(templateName)) {
				// The merge list below is an Object[] instead of a MergeVar[], which lets
				// MergeVarUrls carry the pdf name-and-url pairs in the same list as the plain
				// variables.
				RestApiClient api = new MandrillApiClient(mandrillApiUrl, mandrillApiKey);
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("Reply-To", clientServicesAddress);
				// msg
				SendTemplateIn in = new SendTemplateIn(templateName,
						new Message(headers, new MessageTo[] { new MessageTo(email, "") }, new Object[] {
								new MergeVar("customer-name", customerName), new MergeVar("transaction-id", transactionId),
								new MergeVar("ticket-session", ticketSession), new MergeVar("ticket-detail", ticketDetails),
								new MergeVar("ticket-date", ticketDate), new MergeVarUrls("pdfs", pdfs)}));
				try {
					SendTemplateOut out = api.execSync("/messages/send-template.json", RestApiMethod.POST, in,
							SendTemplateOut.class, 60000);
					System.out.println("Http response => " + out.toString());
					log.info(LogBuilder.buildLogInfo(email, "TicketConfirmationEmail", "success",
							"Category" + category + "transactionId: " + transactionId + " customerName: " + customerName));
				} catch (RestClientException e) {
					log.error(LogBuilder.buildLogInfo(email, "TicketConfirmationEmail", "catch rest",
							"Category" + category + "transactionId: " + transactionId + " customerName: " + customerName));
					// Unlike sendTicketConfirmationFailedEmail, a RestClientException here returns
					// false.
					return false;
				}
			} else {
				log.error(LogBuilder.buildLogInfo(email, "TicketConfirmationEmail", "template",
						"Category: " + category + "transactionId: " + transactionId + " customerName: "
								+ customerName + " template not exist"));
			}
		} catch (Exception e) {
			log.error(LogBuilder.buildLogInfo(email, "TicketConfirmationEmail", "catch",
					"Category" + category + "transactionId: " + transactionId + " customerName: " + customerName));
			return false;
		}
		return true;
	}

	/**
	 * Chooses templates the same way as sendTicketConfirmationEmail but with _failed names:
	 * Mall_notice_failed for the MALL and INSURANCE codes and Ticket_notice_failed otherwise. It
	 * sends no pdf entry and passes reason as fail-reason. reason is appended to every log line,
	 * and every path returns true, including both catches.
	 */
	@Override
	public boolean sendTicketConfirmationFailedEmail(int category, String email, String customerName,
			String transactionId, String ticketSession, String ticketDetails, String ticketDate, String reason) {
		try {
			String templateName = "";
			if (category == VirtualGoodsEnum.MALL.getCode()) {
				templateName = "Mall_notice_failed";
			}else if(category == VirtualGoodsEnum.INSURANCE.getCode()){
				templateName = "Mall_notice_failed";
			} else {
				templateName = "Ticket_notice_failed";
			}
			if (StringUtils.isNotBlank(templateName)) {
				RestApiClient api = new MandrillApiClient(mandrillApiUrl, mandrillApiKey);
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("Reply-To", clientServicesAddress);
				// msg
				SendTemplateIn in = new SendTemplateIn(templateName,
						new Message(headers, new MessageTo[] { new MessageTo(email, "") }, new Object[] {
								new MergeVar("customer-name", customerName), new MergeVar("transaction-id", transactionId),
								new MergeVar("ticket-session", ticketSession), new MergeVar("ticket-detail", ticketDetails),
								new MergeVar("ticket-date", ticketDate), new MergeVar("fail-reason", reason) }));
				try {
					SendTemplateOut out = api.execSync("/messages/send-template.json", RestApiMethod.POST, in,
							SendTemplateOut.class, 60000);
					System.out.println("Http response => " + out.toString());
					log.info(LogBuilder.buildLogInfo(email, "TicketConfirmationFailedEmail", "success",
							"Category" + category + "transactionId: " + transactionId + " customerName: " + customerName + " reason: " + reason));
				} catch (RestClientException e) {
					log.error(LogBuilder.buildLogInfo(email, "TicketConfirmationFailedEmail", "catch rest",
							"Category" + category + "transactionId: " + transactionId + " customerName: " + customerName + " reason: " + reason));
				}
			} else {
				log.error(LogBuilder.buildLogInfo(email, "TicketConfirmationFailedEmail", "template",
						"Category: " + category + "transactionId: " + transactionId + " customerName: "
								+ customerName + " template not exist"));
			}
		} catch (Exception e) {
			log.error(LogBuilder.buildLogInfo(email, "TicketConfirmationFailedEmail", "catch",
					"Category" + category + "transactionId: " + transactionId + " customerName: " + customerName + " reason: " + reason));
			return true;
		}
		return true;
	}

	/**
	 * Sends Ticket_notice_agent with agent-name and transaction-id. Only the transaction id is
	 * logged, and every path returns true.
	 */
	@Override
	public boolean sendTicketPaymentSuccessEmailForAgent(String email, String agentName, String transactionId) {
		try {
			RestApiClient api = new MandrillApiClient(mandrillApiUrl, mandrillApiKey);
			Map<String, String> headers = new HashMap<String, String>();
			headers.put("Reply-To", clientServicesAddress);
			// msg
			SendTemplateIn in = new SendTemplateIn("Ticket_notice_agent",
					new Message(headers, new MessageTo[] { new MessageTo(email, "") }, new Object[] {
							new MergeVar("agent-name", agentName), new MergeVar("transaction-id", transactionId)}));
			try {
				SendTemplateOut out = api.execSync("/messages/send-template.json", RestApiMethod.POST, in,
						SendTemplateOut.class, 60000);
				System.out.println("Http response => " + out.toString());
				log.info(LogBuilder.buildLogInfo(email, "sendTicketPaymentSuccessEmailForAgent", "success",
						"transactionId: " + transactionId));
			} catch (RestClientException e) {
				log.error(LogBuilder.buildLogInfo(email, "sendTicketPaymentSuccessEmailForAgent", "catch rest",
						"transactionId: " + transactionId));
			}
		} catch (Exception e) {
			log.error(LogBuilder.buildLogInfo(email, "sendTicketPaymentSuccessEmailForAgent", "catch",
					"transactionId: " + transactionId));
			return true;
		}
		return true;
	}
}
