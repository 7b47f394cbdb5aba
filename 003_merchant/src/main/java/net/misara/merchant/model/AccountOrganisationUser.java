/*
 * Serializable record of an account's merchant settings: codes, merchant id, currency, amount,
 * active flag and limit. Lombok supplies a builder, both constructors and accessors.
 */
package net.misara.merchant.model;

import java.io.Serializable;
import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class AccountOrganisationUser implements Serializable {

	private String accountCode;
	private String mccCode;
	private String wechatMccCode;
	private int merhantId;
	private int currency;
	private long amount;
	private String userCode;
	private String subAppid;
	private String channelType;
	private int active;
	/**
	 * Unlike the primitive amount, this BigDecimal can be null when left unset.
	 */
	private BigDecimal amountLimitation;

	
}
