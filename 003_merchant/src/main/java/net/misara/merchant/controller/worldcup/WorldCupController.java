/*
 * Exposes three endpoints for point betting on matches (activities): listing enabled matches with
 * their status and odds, listing the logged-in organisation's bets, and placing a new bet. Match
 * status is worked out on every read by comparing the current UTC time in seconds with the
 * activity start date and checking whether a result type has been recorded. Placing a bet runs in
 * one transaction that locks the organisation row and checks the balance, start time and odds. It
 * then subtracts the stake from the organisation's points and records the bet with the odds in
 * force at that moment. Odds are read per activity, sub id and result type through the odds
 * mapper.
 */
package net.misara.merchant.controller.worldcup;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.misara.common.domain.ActivityStatusType;
import net.misara.common.domain.LoginContext;
import net.misara.common.domain.ResCode;
import net.misara.common.domain.WorldCupResultType;
import net.misara.common.util.LoginContextHolder;
import net.misara.common.util.UTCTime;
import net.misara.merchant.controller.ResponseBody;
import net.misara.merchant.controller.worldcup.requestbody.AddBetRequestBody;
import net.misara.merchant.controller.worldcup.responsebody.BetListResponseBody;
import net.misara.merchant.controller.worldcup.responsebody.MatchListResponseBody;
import net.misara.merchant.model.ActivityModel;
import net.misara.merchant.model.OrgPointModel;
import net.misara.merchant.model.WorldCupBetModel;
import net.misara.merchant.model.WorldCupOddsModel;
import net.misara.merchant.repository.ActivityMapper;
import net.misara.merchant.repository.InvitationCodeMapper;
import net.misara.merchant.repository.LockMapper;
import net.misara.merchant.repository.WorldCupMapper;
import net.misara.merchant.repository.WorldCupOddsMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/worldcup")
public class WorldCupController {
    @Autowired
    WorldCupMapper worldCupMapper;

    @Autowired
    InvitationCodeMapper invitationCodeMapper;

    @Autowired
    ActivityMapper activityMapper;

    @Autowired
    WorldCupOddsMapper worldCupOddsMapper;

    @Autowired
    LockMapper lockMapper;

    private Logger logger = LoggerFactory.getLogger(this.getClass());


    @RequestMapping(value = "/matchs", method = RequestMethod.GET)
    public ResponseEntity<?> pullMatchList() {
        MatchListResponseBody matchList = new MatchListResponseBody();
        matchList.matche_list = new ArrayList<MatchListResponseBody.Match>();

        List<ActivityModel> activities = activityMapper.findActivities();

        if (activities != null) {
            Integer number = activities.size();
            logger.info("size = " + number.toString());
            for (int i = 0; i < activities.size(); i++) {
                ActivityModel activityModel = activities.get(i);
                // Activities whose enabled flag is 0 are skipped; any other value counts as
                // enabled.
                if (activityModel.getEnabled() != 0) {
                    MatchListResponseBody.Match match = new MatchListResponseBody.Match();
                    match.setActivity_id(activityModel.getActivityId());
                    match.setSub_id(activityModel.getSubId());
                    // Start and now are both cut to whole seconds before comparing; for example,
                    // 12345678 ms becomes 12345.
                    Long time = UTCTime.getUTCMillis(activityModel.getStartDate().toString(), "yyyy-MM-dd HH:mm:ss");
                    time = time / 1000;
                    Long nowTime = UTCTime.getUTCMillis() / 1000;
                    logger.info("match startTime " + time.toString() + " nowTime " + nowTime.toString());
                    match.setStart_date(activityModel.getStartDate());


                    // Before the start second the status is NONE. From the start second on it is
                    // DONE once resultType is positive, and DOING otherwise. With start 1000: now
                    // 999 gives NONE, now 1000 with resultType 0 gives DOING, and now 1000 with
                    // resultType 1 gives DONE.
                    if (nowTime < time) {
                        match.setStatus(ActivityStatusType.NONE.getCode());
                    } else if (nowTime >= time) {
                        if (activityModel.getResultType() > 0) {
                            match.setStatus(ActivityStatusType.DONE.getCode());
                        } else {
                            match.setStatus(ActivityStatusType.DOING.getCode());
                        }
                    }
                    match.setSub_name(activityModel.getSubName());
                    match.setResult_type(activityModel.getResultType());
                    match.setComments(activityModel.getComments());
                    match.setHost_name(activityModel.getHostName());
                    match.setVisitor_name(activityModel.getVisitorName());
                    match.setHost_score(activityModel.getHostScore());
                    match.setVisitor_score(activityModel.getVisitorScore());

                    // Three separate lookups, one per outcome. An outcome with no odds row leaves
                    // that odds field unset rather than failing the match, and stored BigDecimal
                    // odds are narrowed to float for the response.
                    WorldCupOddsModel oddsWin = worldCupOddsMapper.findOddsByID(activityModel.getActivityId(), activityModel.getSubId(), WorldCupResultType.WIN.getCode());
                    WorldCupOddsModel oddsLose = worldCupOddsMapper.findOddsByID(activityModel.getActivityId(), activityModel.getSubId(), WorldCupResultType.LOSE.getCode());
                    WorldCupOddsModel oddsDraw = worldCupOddsMapper.findOddsByID(activityModel.getActivityId(), activityModel.getSubId(), WorldCupResultType.DRAW.getCode());
                    if (oddsWin != null) match.setWin_odds(oddsWin.getOdds().floatValue());
                    if (oddsLose != null) match.setLose_odds(oddsLose.getOdds().floatValue());
                    if (oddsDraw != null) match.setDraw_odds(oddsDraw.getOdds().floatValue());

                    logger.info(match.toString());
                    matchList.matche_list.add(match);
                }
            }
        }


        return new ResponseEntity<>(matchList, HttpStatus.OK);
    }

    @RequestMapping(value = "/bets", method = RequestMethod.GET)
    public ResponseEntity<?> pullBetList() {
        LoginContext context = LoginContextHolder.getContext();
        BetListResponseBody matchList = new BetListResponseBody();
        matchList.setBet_list(new ArrayList<BetListResponseBody.Bet>());
        List<WorldCupBetModel> worldCupBetModels = worldCupMapper.findBetsByID(context.getOrganisationId());
        if (worldCupBetModels != null) {

            for (int i = 0; i < worldCupBetModels.size(); i++) {
                WorldCupBetModel worldCupBetModel = worldCupBetModels.get(i);
                logger.info(worldCupBetModel.toString());
                BetListResponseBody.Bet bet = new BetListResponseBody.Bet();
                ActivityModel activityModel = activityMapper.findActivityByID(worldCupBetModel.getActivityId(), worldCupBetModel.getActivitySubId());
                if (activityModel != null) {
                    bet.setActivity_id(worldCupBetModel.getActivityId());
                    bet.setSub_id(worldCupBetModel.getActivitySubId());
                    // Uses the same status rule as the match list, measured against the activity's
                    // start rather than the time the bet was placed.
                    Long time = UTCTime.getUTCMillis(activityModel.getStartDate().toString(), "yyyy-MM-dd HH:mm:ss");
                    Long nowTime = UTCTime.getUTCMillis() / 1000;
                    time = time / 1000;
                    bet.setStart_date(activityModel.getStartDate());

                    if (nowTime < time) {
                        bet.setStatus(ActivityStatusType.NONE.getCode());
                    } else if (nowTime >= time) {
                        if (activityModel.getResultType() > 0) {
                            bet.setStatus(ActivityStatusType.DONE.getCode());
                        } else {
                            bet.setStatus(ActivityStatusType.DOING.getCode());
                        }
                    }

                    bet.setResult_type(activityModel.getResultType());
                    bet.setHost_name(activityModel.getHostName());
                    bet.setVisitor_name(activityModel.getVisitorName());
                    bet.setHost_score(activityModel.getHostScore());
                    bet.setVisitor_score(activityModel.getVisitorScore());
                    // intValue drops any fraction of the stake, so 12.7 points shows as 12.
                    // bet_odds is the rate stored with the bet, while the three odds below are
                    // read afresh and may differ from it.
                    bet.setBet_point(worldCupBetModel.getPoint().intValue());
                    bet.setBet_type(worldCupBetModel.getBetType());
                    bet.setBet_odds(worldCupBetModel.getRate());


                    WorldCupOddsModel oddsWin = worldCupOddsMapper.findOddsByID(activityModel.getActivityId(), activityModel.getSubId(), WorldCupResultType.WIN.getCode());
                    WorldCupOddsModel oddsLose = worldCupOddsMapper.findOddsByID(activityModel.getActivityId(), activityModel.getSubId(), WorldCupResultType.LOSE.getCode());
                    WorldCupOddsModel oddsDraw = worldCupOddsMapper.findOddsByID(activityModel.getActivityId(), activityModel.getSubId(), WorldCupResultType.DRAW.getCode());
                    if (oddsWin != null) bet.setWin_odds(oddsWin.getOdds().floatValue());
                    if (oddsLose != null) bet.setLose_odds(oddsLose.getOdds().floatValue());
                    if (oddsDraw != null) bet.setDraw_odds(oddsDraw.getOdds().floatValue());

                    matchList.getBet_list().add(bet);
                }


            }
        }


        return new ResponseEntity<>(matchList, HttpStatus.OK);
    }

    @Transactional
    @RequestMapping(value = "/bet", method = RequestMethod.POST)
    public ResponseEntity<?> addbet(@RequestBody AddBetRequestBody request) {
        ResponseBody matchList = new ResponseBody();
        if (!request.checkData() || request.getPoint() == null || request.getPoint().signum() < 0) {
            matchList.setCode(ResCode.FAIL_CHECK_DATA);
            return new ResponseEntity<>(matchList, HttpStatus.OK);
        }

        LoginContext context = LoginContextHolder.getContext();
        // the organisation's row stays locked until the bet commits, so bets of one organisation
        // read and deduct its points one at a time
        lockMapper.selectForUpdateOrg(context.getOrganisationId());
        // A missing balance row is created with 0 points. Early returns do not throw, so the
        // transaction still commits that new row even when a later check rejects the bet. A fresh
        // balance of 0 lets only a zero stake through.
        OrgPointModel orgPointModel = invitationCodeMapper.findScore(context.getOrganisationId());
        if (orgPointModel == null) {
            orgPointModel = new OrgPointModel();
            orgPointModel.setOrg_id(context.getOrganisationId());
            orgPointModel.setPoint(new BigDecimal(0));
            invitationCodeMapper.saveScore(context.getOrganisationId(), new BigDecimal(0));
        }

        ActivityModel activityModel = activityMapper.findActivityByID(request.getActivity_id(), request.getSub_activity_id());
        if (activityModel == null) {
            matchList.setCode(ResCode.ACTIVITY_NOT_EXIST);
            return new ResponseEntity<>(matchList, HttpStatus.OK);
        }

        // Compares as floats, so the balance must be at least the stake: 50 points allows a stake
        // of 50 but not 50.5.
        if (orgPointModel.getPoint().floatValue() < request.getPoint().floatValue()) {
            matchList.setCode(ResCode.WITHDRAW_MONEY_WALLET_INSUFFICIENT);
            return new ResponseEntity<>(matchList, HttpStatus.OK);
        }

        // Unlike the list endpoints, this compares in milliseconds, and a bet is accepted only
        // strictly before the start instant.
        Long time = UTCTime.getUTCMillis(activityModel.getStartDate().toString(), "yyyy-MM-dd HH:mm:ss");
        Long nowTime = UTCTime.getUTCMillis();
        if (nowTime >= time) {
            matchList.setCode(ResCode.ACTIVITY_TIME_OVER);
            return new ResponseEntity<>(matchList, HttpStatus.OK);
        }


        // Bet type is used directly as the odds result type, so it must match one of the codes
        // stored for this activity and sub id.
        WorldCupOddsModel rate = worldCupOddsMapper.findOddsByID(activityModel.getActivityId(), activityModel.getSubId(), request.getBet_type());
        if (rate == null) {
            matchList.setCode(ResCode.ACTIVITY_NO_RATE);
            return new ResponseEntity<>(matchList, HttpStatus.OK);
        }


        logger.info(request.toString());
        logger.info("point " + orgPointModel.getPoint().toString());
        // The new balance comes from the row read under the lock; for example, 50 minus a stake of
        // 20 writes 30. The bet record below is written in the same transaction, so a runtime
        // exception there rolls back the deduction too.
        BigDecimal newValue = orgPointModel.getPoint().subtract(request.getPoint());
        invitationCodeMapper.updateScore(context.getOrganisationId(), newValue);

        logger.info("point " + newValue);
        // Current UTC time is formatted to a string and parsed back into a Date to use as the bet
        // timestamp.
        Date dateTime = UTCTime.string2Date(UTCTime.getUTCTime());

        // The odds stored with the bet are the ones found above, narrowed to float, so the bet
        // list later reports this rate as bet_odds.
        worldCupMapper.addBetDetail(request.getPoint(), activityModel.getActivityId(), activityModel.getSubId(), rate.getOdds().floatValue(), dateTime, request.getBet_type(), context.getOrganisationId(), 0);
        matchList.setCode(ResCode.SUCCESS);
        return new ResponseEntity<>(matchList, HttpStatus.OK);
    }

    /**
     * Standalone entry point that converts one fixed date string to epoch seconds and prints it;
     * none of the endpoints call it.
     */
    public static void main(String[] args) {
        Long time = UTCTime.getUTCMillis("2018-06-18 12:00:00", "yyyy-MM-dd HH:mm:ss");
        time = time /1000;
        System.out.print(time);

    }


}
