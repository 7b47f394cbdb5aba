/*
 * Turns a WeChat payment notification XML string into a WechatResponsePayData object, and supplies
 * the WeChat reply builder and a generic merchant-response holder. getResponsePayData first
 * renames the root tag so JAXB can bind the message to the annotated class. It then parses with a
 * SAX reader whose external entity and DTD loading are switched off. On any failure it logs and
 * returns null. Each accessor builds a fresh object per call, and the class keeps no state beyond
 * its logger.
 */
package net.misara.merchant.controller.payment.notify.impl.wechat;

import java.io.StringReader;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXSource;

import net.misara.merchant.controller.payment.notify.INotify;
import net.misara.merchant.controller.payment.notify.IResponseToMerchantData;
import net.misara.merchant.controller.payment.notify.ISyncResponsPayData;
import net.misara.merchant.controller.payment.notify.impl.ResponseToMerchantData;
import net.misara.merchant.controller.payment.pay.IResponseBackData;
import net.misara.merchant.controller.payment.pay.IResponsePayData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.xml.sax.InputSource;

@Service
public class WechatNotify implements INotify {

    private static final Logger logger = LoggerFactory.getLogger(WechatNotify.class);

    @Override
    public IResponsePayData getResponsePayData(Object response, Map<String, Object> ext) {
        try {
            String wechatReponsePayDataClassName = "wechatResponsePayData";
            // A response that is not a String throws ClassCastException here, which the catch
            // below turns into a null result.
            String wechatResposeData = (String) response;
            // Every occurrence of "xml>" is replaced, so "<xml>" and "</xml>" become
            // wechatResponsePayData tags. That is the root name JAXB derives by default from the
            // WechatResponsePayData class, with its first letter lowercased. Without the rename
            // the unmarshaller would meet an unexpected root element.
            wechatResposeData = wechatResposeData.replace("xml>", wechatReponsePayDataClassName + ">");

            SAXParserFactory spf = SAXParserFactory.newInstance();
            // These three features stop the parser from resolving external general or parameter
            // entities and from fetching any external DTD the message names.
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

            // Wrapping the configured reader in a SAXSource makes JAXB parse through it, so the
            // features set above apply to the unmarshal call.
            Source xmlSource = new SAXSource(spf.newSAXParser().getXMLReader(),
                    new InputSource(new StringReader(wechatResposeData)));

            // A new JAXBContext covering only this one class is built on every call.
            JAXBContext context = JAXBContext.newInstance(WechatResponsePayData.class);
            Unmarshaller unmarshaller = context.createUnmarshaller();
            return (WechatResponsePayData) unmarshaller.unmarshal(xmlSource);
        } catch (Exception ex) {
            // Callers get null for any failure, whether a bad cast, malformed XML or a binding
            // error, and must check for it before use.
            logger.error(ex.getMessage(), ex);
            return null;
        }
    }

    @Override
    public IResponseBackData getResponseBackData() {
        // Each call returns a new WechatResponseBackData, whose methods build the XML reply
        // strings sent back to the gateway.
        IResponseBackData responseBackData = new WechatResponseBackData();
        return responseBackData;
    }

    @Override
    public IResponseToMerchantData getResponseToMerchantData() {
        ResponseToMerchantData responseToMerchantData = new ResponseToMerchantData();
        return responseToMerchantData;
    }

    @Override
    public ISyncResponsPayData getSyncResponsePayData(Object response) {
        return null;
    }


    /**
     * Builds a sample notification in the expected XML shape and runs it through
     * getResponsePayData; the parsed result is discarded.
     */
    public static void main(String[] args) {
        String response = "<xml><appid><![CDATA[APP_ID_PLACEHOLDER]]></appid>\n" +
                "<attach><![CDATA[POS105821&POS105827]]></attach>\n" +
                "<bank_type><![CDATA[CFT]]></bank_type>\n" +
                "<cash_fee><![CDATA[228467]]></cash_fee>\n" +
                "<cash_fee_type><![CDATA[CNY]]></cash_fee_type>\n" +
                "<fee_type><![CDATA[NZD]]></fee_type>\n" +
                "<is_subscribe><![CDATA[N]]></is_subscribe>\n" +
                "<mch_id><![CDATA[MCH_ID_PLACEHOLDER]]></mch_id>\n" +
                "<nonce_str><![CDATA[5ed1e720180113063239c214cc8034c]]></nonce_str>\n" +
                "<openid><![CDATA[OPEN_ID_PLACEHOLDER]]></openid>\n" +
                "<out_trade_no><![CDATA[20180112001745]]></out_trade_no>\n" +
                "<rate_value><![CDATA[472790000]]></rate_value>\n" +
                "<result_code><![CDATA[SUCCESS]]></result_code>\n" +
                "<return_code><![CDATA[SUCCESS]]></return_code>\n" +
                "<sign><![CDATA[B3EF59968128B2D08936EB4907D3B502]]></sign>\n" +
                "<sub_mch_id><![CDATA[SUB_MCH_ID_PLACEHOLDER]]></sub_mch_id>\n" +
                "<time_end><![CDATA[20180113063252]]></time_end>\n" +
                "<total_fee>48497</total_fee>\n" +
                "<trade_type><![CDATA[JSAPI]]></trade_type>\n" +
                "<transaction_id><![CDATA[4200000082201801133094757100]]></transaction_id>\n" +
                "</xml>";

        WechatNotify notify = new WechatNotify();
        notify.getResponsePayData(response, null);
    }
}
