/*
 * Timeout request naming a user, a count and a coupon title.
 */
package net.misara.common.controller.event;

import lombok.Data;

@Data
public class CouponTimeOutRequest {
    String userID;
    /**
     * A primitive int, so it reads 0 when never set.
     */
    int number;
    String couponTitle;

    public String getUserID(){
        return userID;
    }
    
    public int getNumber(){
        return number;
    } 
    
    public String getCouponTitle(){
        return couponTitle;
    }
    
    public void setUserID(String userID){
        this.userID = userID;
    }
    
    public void setNumber(int number){
        this.number = number;
    }
    
    public void setCouponTitle(String couponTitle){
        this.couponTitle = couponTitle;
    }
}
