/*
 * Renders a named template against a model map into a string. One FreeMarker Configuration, set up
 * in the constructor, is shared by every call to bind.
 */
package net.misara.merchant.service.impl;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateExceptionHandler;

import java.io.StringWriter;
import java.util.Map;

import net.misara.common.mail.FmTemplateEngine;

import org.springframework.stereotype.Service;

/**
 * FreeMarker templates loaded from the classpath folder /templates/, e.g. "sending-invoice.ftl".
 */
@Service
public class FmTemplateEngineImpl implements FmTemplateEngine {

    private static final String TEMPLATE_PATH = "/templates/";

    private final Configuration configuration;

    public FmTemplateEngineImpl() {
        configuration = new Configuration(Configuration.VERSION_2_3_28);
        // Because of the leading slash, the folder is resolved from the classpath root rather than
        // from this class's package.
        configuration.setClassForTemplateLoading(FmTemplateEngineImpl.class, TEMPLATE_PATH);
        configuration.setDefaultEncoding("UTF-8");
        // RETHROW makes template errors throw out of process instead of being written into the
        // output, so bind fails and MailServiceImpl's template send returns false.
        configuration.setTemplateExceptionHandler(TemplateExceptionHandler.RETHROW_HANDLER);
    }

    @Override
    public String bind(final String templateName, final Map<String, Object> model) throws Exception {
        // A missing name throws an IOException here. The Configuration caches parsed templates, so
        // repeated mails do not parse the file again.
        Template template = configuration.getTemplate(templateName);
        StringWriter writer = new StringWriter();
        template.process(model, writer);
        return writer.toString();
    }
}
