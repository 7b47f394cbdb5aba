/*
 * Holds the body returned by the withdraw setting endpoint on top of the shared response code.
 * Lombok generates the accessors, and both lists start empty so the controller can append to them
 * directly.
 */
package net.misara.merchant.controller.withdraw.responsebody;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import net.misara.common.model.WalletBankAccount;
import net.misara.merchant.controller.ResponseBody;
import net.misara.merchant.controller.withdraw.AutoServiceConfigSimple;

@Data
@EqualsAndHashCode(callSuper = false)
public class WithdrawSettingResponseBody extends ResponseBody {

    private String withdrawEmail;
    private List<AutoServiceConfigSimple> withdrawConfigs = new ArrayList<>();
    private List<WalletBankAccount> walletBankBinds = new ArrayList<>();

}
