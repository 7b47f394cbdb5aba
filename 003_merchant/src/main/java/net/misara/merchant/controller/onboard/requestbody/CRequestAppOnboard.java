/*
 * Request body for the app onboarding step; checkData vets it before the controller serializes the
 * whole object to JSON.
 */
package net.misara.merchant.controller.onboard.requestbody;

import java.util.List;

import lombok.Data;

import net.misara.merchant.controller.RequestBody;
import net.misara.merchant.model.OrgOnBoard;

import org.springframework.stereotype.Component;

@Component
@Data
public class CRequestAppOnboard extends RequestBody {
    public String bank_account_id;
    public List<OrgOnBoard.PicInfo> id_pics;

    /**
     * Accepts only a non-null bank_account_id and a non-empty id_pics list whose entries all have
     * a name and a url; for example, two pictures where the second lacks its url returns false.
     */
    @Override
    public boolean checkData(){
        if (bank_account_id == null
                || id_pics == null){
            return false;
        }

        if (id_pics.size () <= 0){
            return false;
        }

        for(int i=0; i<id_pics.size(); i++){
            if(id_pics.get(i).name == null || id_pics.get(i).url == null){
                return false;
            }
        }
        return  true;
    }
}
