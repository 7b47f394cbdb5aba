/*
 * Publishes objects to the JMS destination named MISARA through Spring's JmsTemplate, which
 * converts the payload with its configured message converter. Each message's JMSType header is set
 * to the name of the given MisaraJmsType constant.
 */
package net.misara.merchant.init;

import javax.jms.JMSException;
import javax.jms.Message;

import net.misara.common.domain.MisaraJmsType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jms.JmsException;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.jms.core.MessagePostProcessor;
import org.springframework.stereotype.Component;

@Component
public class MQSender {

    private static final Logger LOGGER = LoggerFactory.getLogger(MQSender.class);

    private static final String MISARA_JMS_DESTINATION = "MISARA";

    @Autowired
    private JmsTemplate jmsTemplate;

    public void send(Object obj, final MisaraJmsType type) {
        try {
            jmsTemplate.convertAndSend(MISARA_JMS_DESTINATION, obj, new MessagePostProcessor() {
                @Override
                public Message postProcessMessage(Message message) throws JMSException {
                    // type must not be null, because name() is called on it while the message is
                    // being built.
                    message.setJMSType(type.name());
                    return message;
                }
            });
        } catch (JmsException ex) {
            // Send failures are logged and swallowed, so the caller gets no sign that a message
            // was not delivered.
            LOGGER.error(ex.getMessage(), ex);
        }

    }
}
