/*
 * Request for pushing a coupon to a user, carrying the user, coupon title, coupon ID and promo ID.
 */
package net.misara.common.controller.event;

import lombok.Data;

@Data
public class CouponPushRequest {
    
    private String userID;
    
    private String couponTitle;
    
    private String couponId;
    
    private String promoId;
    
    public String getUserID(){
        return userID;
    }
    
    public String getCouponTitle(){
        return couponTitle;
    }
    
    public String getCouponId(){
        return couponId;
    }
    
    public String getPromoId(){
        return promoId;
    }
    
    public void setUserID(String userID){
        this.userID = userID;
    }
    
    public void setCouponTitle(String couponTitle){
        this.couponTitle = couponTitle;
    }
    
    public void setCouponId(String couponId){
        this.couponId = couponId;
    }
    
    public void setPromoId(String promoId){
        this.promoId = promoId;
    }
}
