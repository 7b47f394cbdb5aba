/*
 * Picks the margin calculator for a payment type. The exact, case-sensitive string "payease" gets
 * the injected PayeaseMargin, and any other value gets OthersMargin.
 */
package net.misara.merchant.service.impl.margin;

import net.misara.merchant.service.IMarginModule;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MarginFactory {

    @Autowired OthersMargin othersMargin;

    @Autowired PayeaseMargin payeaseMargin;

    public IMarginModule getMarginModule(String paymentType){
        if(paymentType.equals("payease")){
            return payeaseMargin;
        }else{
            return othersMargin;
        }
    }
}
