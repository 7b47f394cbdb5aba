/*
 * Response that lists matches open for betting. Each match has the same fields as a bet in
 * BetListResponseBody, plus sub_name and comments, and no stake data. As there, the signing hooks
 * do nothing.
 */
package net.misara.merchant.controller.worldcup.responsebody;

import java.util.List;

import lombok.Data;
import net.misara.merchant.controller.ResponseBody;

@Data
public class MatchListResponseBody extends ResponseBody {
    /**
     * The list is public, and Lombok also adds a getter and setter.
     */
    public List<Match> matche_list;

    @Override
    public void setMD5Data(String md5Key) {

    }

    @Override
    public String SignKeyName() {
        return "";
    }

    @Data
    public static class Match {
        public int activity_id;
        public int sub_id;
        public int status;
        public String start_date;
        /**
         * sub_name and comments are not in BetListResponseBody.Bet.
         */
        public String sub_name;
        public int result_type;
        public String comments;
        public String host_name;
        public String visitor_name;
        public int host_score;
        public int visitor_score;
        public float win_odds;      //赔率
        public float lose_odds;
        public float draw_odds;
    }
}
