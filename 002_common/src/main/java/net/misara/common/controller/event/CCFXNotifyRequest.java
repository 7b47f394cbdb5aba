/*
 * Notification request carrying a user ID and a CNY amount kept as a string, with hand-written
 * accessors.
 */
package net.misara.common.controller.event;

import lombok.Data;

@Data
public class CCFXNotifyRequest {   
    
    String userID;
    String amountCNYString;
    
    public String getUserID(){
        return userID;
    }
    
    public String getAmountCNYString(){
        return amountCNYString;
    }
    
    public void setUserID(String userID){
        this.userID = userID;
    }
    
    public void setAmountCNYString(String amountCNYString){
        this.amountCNYString = amountCNYString;
    }
}
