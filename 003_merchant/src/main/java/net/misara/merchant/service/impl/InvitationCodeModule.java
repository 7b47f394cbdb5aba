/*
 * Manages organisation point balances and awards points when one organisation registers using
 * another organisation's ID as an invitation code. Balances live in a score record that is read
 * and written through the invitation-code mapper. Most awards are also logged as a point-detail
 * row tagged with an activity event code and flag. The organisation module is checked first, so
 * points are written only for organisations that exist. The referrer's reward depends on how many
 * invitation records it already holds: 10 points, then 15, then 20, and after that only the link
 * is recorded.
 */
package net.misara.merchant.service.impl;

import java.math.BigDecimal;
import java.util.List;

import net.misara.common.domain.ActivityEventType;
import net.misara.merchant.model.InvitationCode;
import net.misara.merchant.model.OrgPointModel;
import net.misara.merchant.model.Organisation;
import net.misara.merchant.repository.InvitationCodeMapper;
import net.misara.merchant.repository.PointDetailMapper;
import net.misara.merchant.service.IOrganisationModule;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class InvitationCodeModule {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    @Autowired
    InvitationCodeMapper invitationCodeMapper;

    @Autowired
    IOrganisationModule organisationModule;

    @Autowired
    PointDetailMapper pointDetailMapper;

    /**
     * Returns the stored balance, or zero when the organisation has no score record, so a caller
     * cannot tell an absent record from a zero balance.
     */
    public BigDecimal getScore(int orgID) {
        OrgPointModel orgPointModel = invitationCodeMapper.findScore(orgID);
        if (orgPointModel != null) {
            return orgPointModel.getPoint();
        }

        return new BigDecimal(0);
    }

    /**
     * Gives an existing organisation a 10-point balance only when it has no score record yet.
     * Repeated calls leave an existing balance as it is, and unknown organisations get nothing. No
     * point-detail row is written here.
     */
    public void loginOldUser(int orgID) {
        Organisation organisation = organisationModule.getOrg(orgID);
        if (organisation != null) {
            OrgPointModel orgPointModel = invitationCodeMapper.findScore(orgID);
            if (orgPointModel == null) {
                invitationCodeMapper.saveScore(orgID, new BigDecimal(10));
            }
        }
    }

    /**
     * The code is the referrer's organisation ID. A self-invitation returns false; every other
     * pair returns true, but points are written only when both organisations exist.
     */
    public boolean useInvitationCode(int orgID, int code) {
        if (orgID == code) {
            return false;
        }
        Organisation organisationNew = organisationModule.getOrg(orgID);
        Organisation organisationOld = organisationModule.getOrg(code);
        if (organisationNew != null && organisationOld != null) {

            // Register
            BigDecimal newUserPoint = new BigDecimal(10);
            // The invitee gets a 10-point balance, recorded with a REGISTER detail row.
            invitationCodeMapper.saveScore(orgID, newUserPoint);
            pointDetailMapper.savePointDetail(orgID, newUserPoint,
                    ActivityEventType.REGISTER.getCode(), ActivityEventType.REGISTER.getFlag());

            // The referrer may not have a point account yet; create one with the initial points
            OrgPointModel orgPointModel = invitationCodeMapper.findScore(code);
            if (orgPointModel == null) {
                BigDecimal newPoint = new BigDecimal(10);
                invitationCodeMapper.saveScore(code, newPoint);
                pointDetailMapper.savePointDetail(code, newUserPoint,
                        ActivityEventType.OLD_USER_LOGIN.getCode(), ActivityEventType.OLD_USER_LOGIN.getFlag());
            }

            // The number of earlier invitation records picks the tier. This invitee's record is
            // added only afterwards, so the first invitee sees an empty list. Example: a referrer
            // holding 10 points with one earlier record gets 15 added and ends at 25.
            List<InvitationCode> invitationCodeList = invitationCodeMapper.getInvitationSenderRecord(code);
            if (invitationCodeList == null || invitationCodeList.size() == 0) {
                // The score is re-read so that a balance created just above is part of the sum.
                orgPointModel = invitationCodeMapper.findScore(code);
                if (orgPointModel != null) {
                    BigDecimal newPoint = new BigDecimal(10);
                    invitationCodeMapper.updateScore(code, orgPointModel.getPoint().add(new BigDecimal(10)));
                    invitationCodeMapper.addInvitationRecord(code, orgID);

                    pointDetailMapper.savePointDetail(code, newPoint,
                            ActivityEventType.INVITATION_1.getCode(), ActivityEventType.INVITATION_1.getFlag());
                }
            } else if (invitationCodeList.size() == 1) {
                orgPointModel = invitationCodeMapper.findScore(code);
                if (orgPointModel != null) {
                    BigDecimal newPoint = new BigDecimal(15);
                    BigDecimal newValue = orgPointModel.getPoint().add(newPoint);
                    invitationCodeMapper.updateScore(code, newValue);
                    invitationCodeMapper.addInvitationRecord(code, orgID);

                    pointDetailMapper.savePointDetail(code, newPoint,
                            ActivityEventType.INVITATION_2.getCode(), ActivityEventType.INVITATION_2.getFlag());
                }
            } else if (invitationCodeList.size() == 2) {
                orgPointModel = invitationCodeMapper.findScore(code);
                if (orgPointModel != null) {
                    BigDecimal newPoint = new BigDecimal(20);
                    BigDecimal newValue = orgPointModel.getPoint().add(newPoint);
                    invitationCodeMapper.updateScore(code, newValue);
                    invitationCodeMapper.addInvitationRecord(code, orgID);

                    pointDetailMapper.savePointDetail(code, newPoint,
                            ActivityEventType.INVITATION_3.getCode(), ActivityEventType.INVITATION_3.getFlag());
                }
            } else {
                // From the fourth invitee on, the link is still recorded, but no points or detail
                // row are added.
                orgPointModel = invitationCodeMapper.findScore(code);
                if (orgPointModel != null) {
                    invitationCodeMapper.addInvitationRecord(code, orgID);
                }
            }
        }

        return true;

    }

}
