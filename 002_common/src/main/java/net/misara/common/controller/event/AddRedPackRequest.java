/*
 * Request data for adding a red pack: user ID, user name, amount as a string and a reference ID.
 */
package net.misara.common.controller.event;

import lombok.Data;

@Data
public class AddRedPackRequest {
    String userID;
    String userName;
    /**
     * Kept as text, so any parsing into a number is left to whoever reads it.
     */
    String amountString;
    String referenceID;
    
    public String getUserID(){
        return userID;
    }
    
    public String getUserName(){
        return userName;
    }
    
    public String getAmountString(){
        return amountString;
    } 
    
    public String getReferenceID(){
        return referenceID;
    }
    
    public void setUserID(String userID){
        this.userID = userID;
    }
    
    public void setUserName(String userName){
        this.userName = userName;
    }
    
    public void setAmountString(String amountString){
        this.amountString = amountString;
    }
    
    public void setReferenceID(String referenceID){
        this.referenceID = referenceID;
    }  
    
}
