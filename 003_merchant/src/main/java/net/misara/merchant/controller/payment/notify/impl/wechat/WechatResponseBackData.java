/*
 * Builds the XML replies returned to the WeChat gateway after a notification is handled. Each
 * method creates a fresh document with an <xml> root, adds return_code and return_msg as CDATA
 * children and serialises it. The calls share no state and may run in any order.
 */
package net.misara.merchant.controller.payment.notify.impl.wechat;

import net.misara.merchant.common.utils.xml.XMLDocument;
import net.misara.merchant.common.utils.xml.XMLElement;
import net.misara.merchant.controller.payment.pay.IResponseBackData;

public class WechatResponseBackData implements IResponseBackData {

    @Override
    public String getSuccessBackData() {
        XMLDocument doc = new XMLDocument("<xml/>");
        XMLElement root = doc.getElement();
        // Only this reply carries return_code SUCCESS; every other method here sends FAIL.
        root.add("return_code").setCdata("SUCCESS");
        root.add("return_msg").setCdata("OK");
        return doc.getXML();
    }

    @Override
    public String getUnpackFailedData() {
        XMLDocument doc = new XMLDocument("<xml/>");
        XMLElement root = doc.getElement();
        root.add("return_code").setCdata("FAIL");
        // Unlike the other failure replies, this one pairs FAIL with the message OK.
        root.add("return_msg").setCdata("OK");
        return doc.getXML();
    }

    @Override
    public String getCheckSignFailedData() {
        XMLDocument doc = new XMLDocument("<xml/>");
        XMLElement root = doc.getElement();
        root.add("return_code").setCdata("FAIL");
        // The remaining failure replies use their own method name as the return_msg text.
        root.add("return_msg").setCdata("getCheckSignFailedData");
        return doc.getXML();
    }

    @Override
    public String getCheckOrderFailedData() {
        XMLDocument doc = new XMLDocument("<xml/>");
        XMLElement root = doc.getElement();
        root.add("return_code").setCdata("FAIL");
        root.add("return_msg").setCdata("getCheckOrderFailedData");
        return doc.getXML();
    }

    @Override
    public String getUpdateFailedData() {
        XMLDocument doc = new XMLDocument("<xml/>");
        XMLElement root = doc.getElement();
        root.add("return_code").setCdata("FAIL");
        root.add("return_msg").setCdata("getUpdateFailedData");
        return doc.getXML();
    }

    @Override
    public String getFailedData(String reason) {
        XMLDocument doc = new XMLDocument("<xml/>");
        XMLElement root = doc.getElement();
        root.add("return_code").setCdata("FAIL");
        root.add("return_msg").setCdata("getFailedData");
        return doc.getXML();
    }


}
