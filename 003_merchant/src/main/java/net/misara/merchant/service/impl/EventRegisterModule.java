/*
 * Thin wrappers that pass an event type and its arguments to EventRegisterUtil.callEvenUrl, each
 * with an endpoint URL taken from a configuration property. Registering sends a name and callback
 * URL to the add URL, and unregistering sends only the name to the delete URL. DoEvent sends the
 * data payload to the do URL, and arguments an operation does not use are passed as null.
 */
package net.misara.merchant.service.impl;

import net.misara.common.domain.MisaraEventType;
import net.misara.common.util.EventRegisterUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class EventRegisterModule {

    private final Logger      logger = LoggerFactory.getLogger(getClass());

    @Value("${event.addUrl}")
    private String           eventAddURL;

    @Value("${event.delUrl}")
    private String           eventDelURL;

    @Value("${event.doUrl}")
    private String           eventDoURL;

    @Value("${event.listUrl}")
    private String           eventListURL;

    @Autowired
    private EventRegisterUtil eventRegisterUtil;

    public void RegisterEventCallBack(MisaraEventType eventType, String selfName, String callBackURL) {
        this.eventRegisterUtil.callEvenUrl(eventType, selfName, callBackURL, null, this.eventAddURL, false);
    }

    public void UnRegisterEventCallBack(MisaraEventType eventType, String selfName) {
        this.eventRegisterUtil.callEvenUrl(eventType, selfName, null, null, this.eventDelURL, false);
    }

    public void DoEvent(MisaraEventType eventType, String data) {
        this.eventRegisterUtil.callEvenUrl(eventType, null, null, data, this.eventDoURL, false);
    }

    /**
     * oneOff is passed straight through; the two-argument form above makes the same call with
     * oneOff false.
     */
    public void DoEvent(MisaraEventType eventType, String data, boolean oneOff) {
        this.eventRegisterUtil.callEvenUrl(eventType, null, null, data, this.eventDoURL, oneOff);
    }
}
