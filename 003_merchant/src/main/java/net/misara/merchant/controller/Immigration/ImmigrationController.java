/*
 * Serves a key-guarded GET endpoint that reports, for each organisation wallet, the old WeChat
 * user records linked to it. The path key is checked against the configured export key before any
 * data is loaded. After that the old users, new users and all wallets are read, and the new user
 * list is only counted in the log. Each wallet's comma-separated openid field is split, each
 * openid is matched case-insensitively against the old users, and one text segment per matched
 * openid is joined into the response message.
 */
package net.misara.merchant.controller.Immigration;

import com.google.gson.Gson;

import java.util.Iterator;
import java.util.List;

import jodd.util.StringUtil;

import net.misara.common.domain.ResCode;
import net.misara.common.model.OrgWallet;
import net.misara.merchant.controller.ResponseBody;
import net.misara.merchant.model.WechatUser;
import net.misara.merchant.repository.ImmigrationMapper;
import net.misara.merchant.repository.OrgWalletMapper;
import net.misara.merchant.service.IOrganisationModule;
import net.misara.merchant.service.IUserDataModule;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/org")
public class ImmigrationController {

    @Autowired
    private IUserDataModule userDataModule;

    @Autowired
    private IOrganisationModule organisationModule;

    @Autowired
    private ImmigrationMapper immigrationMapper;

    @Autowired
    private OrgWalletMapper orgWalletMapper;

    /** The key that opens the WeChat user export; while it is blank the export is refused. */
    @Value("${wechat.user.export.key}")
    private String exportKey;

    private static final Logger logger = LoggerFactory.getLogger(ImmigrationController.class);

    /**
     * Both outcomes return HTTP 200, so a caller must read the ResCode in the body to tell a
     * refused key from a successful export.
     */
    @RequestMapping(value = "/wechat_user/{key}", method = RequestMethod.GET)
    public ResponseEntity<?> xxxxoooo(
            @PathVariable(value = "key") final String key
    ) {
        final ResponseBody response = new ResponseBody();

        // The key match is exact and case-sensitive, unlike the openid matching below.
        if (StringUtils.isBlank(exportKey) || !key.equals(exportKey)) {
            response.setCode(ResCode.FAIL_NO_PERMISSION);
            response.setMessage("what is your key??????");
            return new ResponseEntity<>(response, HttpStatus.OK);
        }
        final Gson gson = new Gson();

        // get list of wechat users (old)
        final List<WechatUser> wechatUserListOld = immigrationMapper.findAllOld();
        logger.info("the size of wechatUserListOld: " + wechatUserListOld.size());

        // get list of wechat users (new)
        final List<WechatUser> wechatUserListNew = immigrationMapper.findAllNew();
        logger.info("the size of wechatUserListNew: " + wechatUserListNew.size());

        // get list of org wallet
        final List<OrgWallet> orgWalletList = orgWalletMapper.getAllOrgWallet();
        logger.info("the size of orgWalletList: " + orgWalletList.size());

        // Segments are added in wallet order, then in openid order within each wallet.
        final StringBuilder sb = new StringBuilder();

        for (OrgWallet wallet : orgWalletList) {
            if (!StringUtils.isBlank(wallet.getOpenid())) {
                // commons-lang3 split treats adjacent commas as one separator, so "a,,b" gives two
                // tokens; whitespace-only tokens are kept here and skipped below.
                final String[] openIDList = StringUtils.split(wallet.getOpenid(), ',');
                // The label lets a failed search go straight to the next openid without appending
                // anything.
                openIdLoop:
                for (int i = 0; i < openIDList.length; i++) {
                    final String openid = openIDList[i];
                    if (StringUtil.isNotBlank(openid)) {
                        // Each openid gets a fresh iterator, so the scan restarts at the first old
                        // user and only the first case-insensitive match is used, even if several
                        // old users share the openid.
                        final java.util.Iterator iterator = wechatUserListOld.iterator();
                        WechatUser dataOld;
                    do {
                        // no old user matches this openid: move on to the next one
                        if (!iterator.hasNext()) {
                            continue openIdLoop;
                        }

                            dataOld = (WechatUser) iterator.next();
                        }
                        while (!dataOld.getOpenid().equalsIgnoreCase(openid));

                        // Example: wallet ACC1 with openid "a1,B2" and one old user whose openid
                        // is "b2": a1 finds nothing and is skipped, while B2 matches and appends
                        // "ACC1 ====== nick CN GD SZ 1 ******* ".
                        sb.append(wallet.getAccountCode() + " ====== ");
                        sb.append(dataOld.getNickname() + " ");
                        sb.append(dataOld.getCountry() + " ");
                        sb.append(dataOld.getProvince() + " ");
                        sb.append(dataOld.getCity() + " ");
                        sb.append(dataOld.getSex() + " ******* ");
                    }
                }
            }
        }

        response.setCode(ResCode.SUCCESS);
        // With no wallets or no matches the message is an empty string, but the code is still
        // SUCCESS.
        response.setMessage(sb.toString());
        return new ResponseEntity<>(response, HttpStatus.OK);
    }

}
