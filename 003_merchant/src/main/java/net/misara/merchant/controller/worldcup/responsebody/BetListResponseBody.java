/*
 * Response that lists bets. Each bet holds match details (teams, start date, status, scores,
 * outcome odds) plus that bet's stake, type and odds. The signing hooks do nothing: setMD5Data is
 * empty and SignKeyName returns an empty string.
 */
package net.misara.merchant.controller.worldcup.responsebody;

import java.util.List;

import lombok.Data;
import net.misara.merchant.controller.ResponseBody;

@Data
public class BetListResponseBody extends ResponseBody {
    private List<Bet> bet_list;

    @Override
    public void setMD5Data(String md5Key) {

    }

    @Override
    public String SignKeyName() {
        return "";
    }

    @Data
    public static class Bet {
        public int activity_id;
        public int sub_id;
        public int status;
        public String start_date;
        public int result_type;
        public String host_name;
        public String visitor_name;
        public int host_score;
        public int visitor_score;
        /**
         * The stake is an int here, unlike the BigDecimal point taken by AddBetRequestBody.
         */
        public int bet_point;
        public int bet_type;
        /**
         * Kept separate from the three outcome odds below; nothing here derives it from them.
         */
        public float bet_odds;
        public float win_odds;// 赔率
        public float lose_odds;
        public float draw_odds;
    }
}
