/*
 * Registers a callback for the PREPAID_ORDER event with EventRegisterModule once the Spring bean
 * is built, passing the URL read from the prepaid.inform.url property.
 */
package net.misara.merchant.service.notify;

import javax.annotation.PostConstruct;

import net.misara.common.domain.MisaraEventType;
import net.misara.merchant.service.impl.EventRegisterModule;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class NotifCallBackModule {

    @Value("${prepaid.inform.url}")
    private String PREPAID_ORDER;

    final EventRegisterModule eventRegisterModule;

    public NotifCallBackModule(EventRegisterModule eventRegisterModule) {
        this.eventRegisterModule = eventRegisterModule;
    }

    @PostConstruct
    void RegisterCallBack() {
        //成功预充后通知
        this.eventRegisterModule.RegisterEventCallBack(MisaraEventType.PREPAID_ORDER, "PREPAID_ORDER",
                PREPAID_ORDER);
    }
}
