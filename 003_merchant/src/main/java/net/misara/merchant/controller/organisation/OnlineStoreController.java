/*
 * Serves a GET endpoint that builds an online-store view for the logged-in user from the login
 * context held by LoginContextHolder. It first checks that the user id resolves to an org user,
 * then gathers the merchant API key and the organisation's wallets into an OnlineStoreVO. Wallets
 * are copied field by field into WalletInfo entries, and the result is wrapped in a
 * ResponseOnlineStoreBody with a success code and HTTP 200.
 */
package net.misara.merchant.controller.organisation;

import java.util.ArrayList;
import java.util.List;

import net.misara.common.domain.LoginContext;
import net.misara.common.domain.ResCode;
import net.misara.common.model.OrgWallet;
import net.misara.common.util.LoginContextHolder;
import net.misara.merchant.common.domain.OnlineStoreVO;
import net.misara.merchant.controller.organisation.responsebody.ResponseOnlineStoreBody;
import net.misara.merchant.model.OrgUser;
import net.misara.merchant.service.IOrganisationModule;
import net.misara.merchant.service.IUserDataModule;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class OnlineStoreController {

    @Autowired
    private IUserDataModule userDataModule;

    @Autowired
    private IOrganisationModule organisationModule;

    /**
     * return user id, secret key and online stores list
     */
    @RequestMapping(value = "/org/online_stores", method = RequestMethod.GET)
    public ResponseEntity<?> getOnlineStores() {
        LoginContext loginContext = LoginContextHolder.getContext();

        ResponseOnlineStoreBody responseBody = new ResponseOnlineStoreBody();

        OrgUser orgUser = userDataModule.getOrgUser(loginContext.getUserId());
        // An unknown user id ends the call with FAIL_NO_PERMISSION and HTTP 401 before any key or
        // wallet lookup is made.
        if (orgUser == null) {
            responseBody.setCode(ResCode.FAIL_NO_PERMISSION);
            return new ResponseEntity<>(responseBody, HttpStatus.UNAUTHORIZED);
        }
        OnlineStoreVO onlineStoreVO = new OnlineStoreVO();
        onlineStoreVO.setUserId(loginContext.getUserId());
        onlineStoreVO.setKey(userDataModule.getMerchantAPIKey(loginContext.getUserId()));

        // The list starts empty so the response carries an empty wallet list, not null, when the
        // organisation has no wallets; the loop below appends to this same list.
        onlineStoreVO.setWallets(new ArrayList<>());
        List<OrgWallet> walletList = organisationModule.getOrgWalletList(loginContext.getOrganisationId());
        if (CollectionUtils.isNotEmpty(walletList)) {
            for (OrgWallet orgWallet : walletList) {
                OnlineStoreVO.WalletInfo walletInfo = new OnlineStoreVO.WalletInfo();
                // Each wallet's account code becomes the wallet id and its account name the wallet
                // name.
                walletInfo.setWalletId(orgWallet.getAccountCode());
                walletInfo.setWalletName(orgWallet.getAccountName());
                walletInfo.setWebsiteUrl(orgWallet.getWebsiteUrl());
                onlineStoreVO.getWallets().add(walletInfo);
            }
        }
        responseBody.setCode(ResCode.SUCCESS);
        responseBody.setOnlineStore(onlineStoreVO);
        return new ResponseEntity<>(responseBody, HttpStatus.OK);
    }

}
