/*
 * Serves one GET endpoint that gathers the withdrawal settings of the logged-in user's
 * organisation into a single response. The response holds the organisation's withdraw email, a
 * trimmed currency and trigger-time view of each auto-service config, and every bound wallet bank
 * account. The organisation id comes from LoginContextHolder, and all three lookups use it. Any
 * failure is logged and reported through the response code, not through the HTTP status.
 */
package net.misara.merchant.controller.withdraw;

import java.util.List;

import net.misara.common.domain.LoginContext;
import net.misara.common.domain.ResCode;
import net.misara.common.model.AutoServiceConfig;
import net.misara.common.model.WalletBankAccount;
import net.misara.common.util.LoginContextHolder;
import net.misara.merchant.controller.withdraw.responsebody.WithdrawSettingResponseBody;
import net.misara.merchant.model.Organisation;
import net.misara.merchant.repository.AutoServiceConfigMapper;
import net.misara.merchant.repository.WalletBankAccountMapper;
import net.misara.merchant.service.IOrganisationModule;
import net.misara.merchant.service.IUserDataModule;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/org")
public class WithdrawSettingController {
    private static final Logger logger = LoggerFactory.getLogger(WithdrawSettingController.class);

    @Autowired
    private IOrganisationModule organisationModule;

    @Autowired
    private AutoServiceConfigMapper autoServiceConfigMapper;

    @Autowired
    private WalletBankAccountMapper walletBankAccountMapper;

    @Autowired
    private IUserDataModule userDataModule;

    @RequestMapping(value = "/withdraw_setting", method = RequestMethod.GET)
    public
    @ResponseBody
    ResponseEntity<?> getWithdrawSetting() {
        LoginContext context = LoginContextHolder.getContext();
        WithdrawSettingResponseBody response = new WithdrawSettingResponseBody();
        try {
            Organisation organisation = organisationModule.getOrg(context.getOrganisationId().intValue());
            response.setWithdrawEmail(organisation.getWithdrawEmail());

            List<AutoServiceConfig> autoServiceConfigs = autoServiceConfigMapper.getConfigByCondition(context.getOrganisationId(), null);
            // Only currency, trigger time and its time zone are copied from each config. A null or
            // empty list adds nothing, since CollectionUtils.isNotEmpty is false for both.
            if (CollectionUtils.isNotEmpty(autoServiceConfigs)) {
                for (AutoServiceConfig config : autoServiceConfigs) {
                    AutoServiceConfigSimple autoServiceConfigSimple = new AutoServiceConfigSimple();
                    autoServiceConfigSimple.setCurrency(config.getCurrency());
                    autoServiceConfigSimple.setTriggerTime(config.getTriggerTime());
                    autoServiceConfigSimple.setTriggerTimeZone(config.getTriggerTimeZone());
                    response.getWithdrawConfigs().add(autoServiceConfigSimple);
                }
            }

            List<WalletBankAccount> walletBankAccounts = walletBankAccountMapper.getAllWalletBankAccountsByOrgId(context.getOrganisationId());
            // Accounts are added as full model objects, unlike configs. A null list here would
            // make addAll throw, and the call would end as UNKNOW.
            response.getWalletBankBinds().addAll(walletBankAccounts);

            response.setCode(ResCode.SUCCESS);

        } catch (Exception ex) {
            logger.error("getWithdrawSetting cause exception. ", ex);
            response.setCode(ResCode.UNKNOW);
        }

        return new ResponseEntity<>(response, HttpStatus.OK);
    }
}
