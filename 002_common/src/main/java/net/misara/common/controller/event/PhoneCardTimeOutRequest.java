/*
 * Timeout request naming a user, a count and a title held in the field couponTile.
 */
package net.misara.common.controller.event;

import lombok.Data;

@Data
public class PhoneCardTimeOutRequest {
    String userID;
    /**
     * A primitive int, defaulting to 0 when no value is set.
     */
    int number;
    String couponTile;

    public String getUserID() {
        return userID;
    }
    
    public int getNumber(){
        return number;
    }
    
    public String getCouponTile(){
        return couponTile;
    }
    
    public void setUserID(String userID){
        this.userID = userID;
    }
    
    public void setNumber(int number){
        this.number = number;
    }
    
    public void setCouponTile(String couponTile){
        this.couponTile = couponTile;
    }
}
