package net.misara.merchant.controller.daigou.response;

import java.util.List;

import lombok.Data;
import net.misara.merchant.controller.ResponseBody;

@Data
public class CResponseDaigouList extends ResponseBody {

    /**
     * Stays null when no order matches; the controller creates and fills it directly.
     */
    public List<CResponseDaigouInfo> list;
}
