/*
 * Declares three ways to send mail: a ready body as plain text or HTML, the same with one
 * attachment given as a name and byte array, or a body built from a template path and model.
 */
package net.misara.common.mail;

import java.util.Map;

public interface MailService {

    boolean send(final String to, final String from, final String subject, final String body, final String socketTimeout, final boolean isHtml);

    boolean sendWithAttachment(final String to, final String from, final String subject, final String body, final String socketTimeout, final boolean isHtml, final String attachName, final byte[] attachChars);

    boolean send(final String to, final String from, final String subject, final String templatePath, final String socketTimeout, final Map<String, Object> model);

}
