/*
 * Every send ends in sendMail, which builds a MIME message, sends it and turns any failure into a
 * logged false. The template variant first renders through FmTemplateEngine and returns false,
 * with nothing sent, if rendering throws. senderFor decides for each mail whether the shared
 * sender is used or a copy carrying that mail's socket timeout.
 */
package net.misara.merchant.service.impl;

import java.util.Map;
import java.util.Properties;

import javax.mail.internet.MimeMessage;

import net.misara.common.mail.FmTemplateEngine;
import net.misara.common.mail.MailService;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.JavaMailSenderImpl;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.stereotype.Service;

/**
 * Mail over SMTP through the JavaMailSender that spring.mail.* configures. from may carry a
 * display name, as in "Name <address>". socketTimeout, when given, is the SMTP socket read
 * timeout in milliseconds for that one mail.
 */
@Service
public class MailServiceImpl implements MailService {

    private static final Logger logger = LoggerFactory.getLogger(MailServiceImpl.class);

    @Autowired
    private JavaMailSender mailSender;

    @Autowired
    private FmTemplateEngine templateEngine;

    @Override
    public boolean send(final String to, final String from, final String subject, final String body, final String socketTimeout, final boolean isHtml) {
        return sendMail(to, from, subject, body, socketTimeout, isHtml, null, null);
    }

    @Override
    public boolean sendWithAttachment(final String to, final String from, final String subject, final String body, final String socketTimeout, final boolean isHtml, final String attachName, final byte[] attachChars) {
        return sendMail(to, from, subject, body, socketTimeout, isHtml, attachName, attachChars);
    }

    /**
     * The template's output is sent as an HTML body.
     */
    @Override
    public boolean send(final String to, final String from, final String subject, final String templatePath, final String socketTimeout, final Map<String, Object> model) {
        String body;
        try {
            // Rendering happens before any SMTP work, so a broken template or model never reaches
            // the mail server.
            body = templateEngine.bind(templatePath, model);
        } catch (Exception e) {
            logger.error("render mail template " + templatePath + " failed", e);
            return false;
        }
        return sendMail(to, from, subject, body, socketTimeout, true, null, null);
    }

    private boolean sendMail(String to, String from, String subject, String body, String socketTimeout, boolean isHtml, String attachName, byte[] attachChars) {
        try {
            JavaMailSender sender = senderFor(socketTimeout);
            // The message is created by the same sender that sends it, so both use the session
            // that carries the timeout.
            MimeMessage message = sender.createMimeMessage();
            // The message is multipart only when there is an attachment, because MimeMessageHelper
            // refuses addAttachment on a message that is not multipart. UTF-8 covers the subject
            // and the body.
            MimeMessageHelper helper = new MimeMessageHelper(message, attachChars != null, "UTF-8");
            helper.setTo(to);
            // setFrom(String) parses the text as an address, which is how "Name <address>" ends up
            // as a display name plus an address.
            helper.setFrom(from);
            helper.setSubject(subject);
            helper.setText(body, isHtml);
            if (attachChars != null) {
                // The content type of the attachment is taken from the file extension of
                // attachName.
                helper.addAttachment(attachName, new ByteArrayResource(attachChars));
            }
            sender.send(message);
            logger.info("mail sent to " + to + ": " + subject);
            return true;
        } catch (Exception e) {
            logger.error("send mail to " + to + " failed", e);
            return false;
        }
    }

    /**
     * The configured sender, or a copy of it with the given socket timeout.
     */
    private JavaMailSender senderFor(String socketTimeout) {
        // In the second case the requested timeout is silently ignored and the shared sender is
        // used unchanged.
        if (StringUtils.isBlank(socketTimeout) || !(mailSender instanceof JavaMailSenderImpl)) {
            return mailSender;
        }
        JavaMailSenderImpl base = (JavaMailSenderImpl) mailSender;
        // A new sender is built for every call with a timeout and is not cached.
        JavaMailSenderImpl sender = new JavaMailSenderImpl();
        sender.setHost(base.getHost());
        sender.setPort(base.getPort());
        sender.setUsername(base.getUsername());
        sender.setPassword(base.getPassword());
        sender.setProtocol(base.getProtocol());
        sender.setDefaultEncoding(base.getDefaultEncoding());
        Properties properties = new Properties();
        // Copying the properties into a new Properties object leaves the shared sender's own
        // properties untouched.
        properties.putAll(base.getJavaMailProperties());
        // The key is built from the protocol, so protocol "smtp" with the value " 5000 " gives
        // mail.smtp.timeout = "5000".
        properties.setProperty("mail." + base.getProtocol() + ".timeout", socketTimeout.trim());
        sender.setJavaMailProperties(properties);
        return sender;
    }
}
