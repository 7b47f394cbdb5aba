/*
 * Renders a named template against a model map and returns the resulting text.
 */
package net.misara.common.mail;

import java.util.Map;

public interface FmTemplateEngine {

    String bind(final String templateName, final Map<String, Object> model) throws Exception;
}
