/*
 * Declares lookup of PayeaseBanks records, either all of them or one by int bank ID.
 */
package net.misara.merchant.service;

import java.util.List;

import net.misara.merchant.model.PayeaseBanks;

public interface IPayeaseBankModule {

    List<PayeaseBanks> getPayeaseBanks();

    PayeaseBanks getPayeaseBanksByBankId(int bankId);
}
