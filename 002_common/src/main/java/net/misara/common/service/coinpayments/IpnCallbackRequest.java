/*
 * Holds one payment-notification callback as string fields that Gson binds, mapping snake_case
 * keys through SerializedName, with Lombok generating constructors, builder, accessors, equality
 * and toString.
 */
package net.misara.common.service.coinpayments;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * The all-arguments constructor takes fields in declaration order, so reordering or inserting
 * fields changes its parameter order.
 */
@AllArgsConstructor
@EqualsAndHashCode
@NoArgsConstructor
@Builder
@Setter
@Getter
@ToString
public class IpnCallbackRequest implements Serializable {
	private String amount1;
	private String amount2;
	@SerializedName("buyer_name")
	private String buyerName;
	private String currency1;
	private String currency2;
	private String custom;
	private String email;
	private String fee;
	@SerializedName("ipn_id")
	private String ipnId;
	@SerializedName("ipn_mode")
	private String ipnMode;
	@SerializedName("ipn_type")
	private String ipnType;
	@SerializedName("ipn_version")
	private String ipnVersion;
	private String merchant;
	private String net;
	@SerializedName("received_amount")
	private String receivedAmount;
	/**
	 * Kept as a string like every other field, so Gson accepts either a quoted or a bare number
	 * here and any numeric parsing is left to the reader.
	 */
	@SerializedName("received_confirms")
	private String receivedConfirms;
	private String status;
	@SerializedName("status_text")
	private String statusText;
	@SerializedName("txn_id")
	private String txnId;
	/**
	 * Boxed so a missing key stays null rather than false. With no SerializedName, Gson binds only
	 * the exact key "fromMisara".
	 */
	private Boolean fromMisara;
}
