/*
 * Builds an app notification from a transaction order and puts it on AppNotifyQueue. The
 * notification takes the order id as its message id and the order's user, is typed "transaction",
 * starts as "unsent", and gets its text from the order's type, pay amount and currency.
 */
package net.misara.merchant.service;

import net.misara.common.model.AppNotify;
import net.misara.common.model.TransactionOrder;
import net.misara.common.util.AppNotifyQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

@Component
public class AppNotifyService {

    @Autowired
    private AppNotifyQueue appNotifyQueue;

    //可调用参数有:$1/%s 类型,  $2/%s  金额,  $3/%s 币种, 如需更新文案,请修改此值即可
    private final static String template = "%s +$%s %s";

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Async
    public void sentAppNotify(TransactionOrder order) {
        AppNotify appNotify = generateNotify(order);
        appNotifyQueue.sendMsgToAppNotifyQueue(appNotify);
    }

    private AppNotify generateNotify(TransactionOrder order) {
        AppNotify appNotify = new AppNotify();
        appNotify.setMessageId(order.getOrderId());
        appNotify.setUserId(order.getUserId());
        appNotify.setMessageType("transaction");

        appNotify.setMessageContent(getMessageContent(order));

        appNotify.setMessageStatus("unsent");
        return appNotify;
    }

    /**
     * Each null field becomes a single space. For example, type "topup", amount 10.50 and a null
     * currency give "topup +$10.50  ", ending in two spaces.
     */
    private String getMessageContent(TransactionOrder order){
        return String.format(template, (order.getType()== null? " ":order.getType()),
                (order.getPayAmount()== null? " ":order.getPayAmount().toString()),
                (order.getCurrency()== null? " ":order.getCurrency()));
    }
}
