/*
 * Request body for the trial onboarding step; checkData must pass before the controller copies its
 * fields into the organisation's onboarding record.
 */
package net.misara.merchant.controller.onboard.requestbody;

import java.util.List;

import lombok.Data;

import net.misara.merchant.controller.RequestBody;
import net.misara.merchant.model.OrgOnBoard;

import org.springframework.stereotype.Component;

@Component
@Data
public class CRequestTrialBody extends RequestBody {
    public String business_name;
    public String brand_name;
    public OrgOnBoard.BusinessStore store;
    public OrgOnBoard.BusinessContact contact;
    public List<OrgOnBoard.PicInfo> store_pics;

    /**
     * Requires both names, the store, the contact and at least two store pictures, then the
     * store's address, city and country, all six contact fields, and a name and url on every
     * picture. For example, a single picture, or a contact with no title, returns false.
     */
    @Override
    public boolean checkData(){
        if(     business_name == null ||
                brand_name == null ||
                store == null ||
                contact == null ||
                store_pics == null ||
                store_pics.size() < 2
                ){
                return false;
        }
        if(store.address == null ||
                store.city == null ||
                store.country == null ){
            return false;
        }

        if(contact.email == null ||
                contact.first_name == null ||
                contact.last_name == null ||
                contact.phone_country == null ||
                contact.phone_no == null ||
                contact.title == null){
            return false;
        }
        // The size check above means this loop always sees at least two entries.
        for(int i=0; i< store_pics.size(); i++){
               OrgOnBoard.PicInfo info = store_pics.get(i);
               if(info.name == null || info.url == null){
                   return false;
               }
        }
        return true;
    }
}
