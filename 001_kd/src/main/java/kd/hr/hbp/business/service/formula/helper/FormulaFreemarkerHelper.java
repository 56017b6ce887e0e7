/*
 * Renders FreeMarker templates from the classpath under /formula/template into strings, using a
 * data object as the model. A single Configuration is set up once in the static initializer and
 * shared by every call. Loading or rendering failures are logged and rethrown as KDBizException,
 * so getFreemarkerString either returns rendered text or throws.
 */
package kd.hr.hbp.business.service.formula.helper;

import freemarker.template.Configuration;
import freemarker.template.DefaultObjectWrapper;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.service.formula.entity.freemarker.FormulaFreemarkerVOInterface;

public class FormulaFreemarkerHelper {
    private static final Log LOGGER = LogFactory.getLog(FormulaFreemarkerHelper.class);
    /**
     * The compatibility level 2.3.22 is fixed here and must match the object wrapper set below.
     */
    private static final Configuration FORMULA_TEMP_CFG = new Configuration(Configuration.VERSION_2_3_22);
    private static final String TEMPLATE_ROOT_DIR = "/formula/template";

    static {
        LOGGER.info("formula_temp_cfg init start...");
        FORMULA_TEMP_CFG.setObjectWrapper(new DefaultObjectWrapper(Configuration.VERSION_2_3_22));
        // Template names resolve relative to this directory on this class's classpath, so "x.ftl"
        // loads /formula/template/x.ftl.
        FORMULA_TEMP_CFG.setClassForTemplateLoading(FormulaFreemarkerHelper.class, TEMPLATE_ROOT_DIR);
    }

    private static Template getTemplate(String templateName) throws IOException {
        return FORMULA_TEMP_CFG.getTemplate(templateName);
    }

    private static String analysisTemplate(final Object paramValues, final Template template) throws IOException, TemplateException {
        final Writer writer = new StringWriter();
        // The data object becomes the template's root model, exposed through DefaultObjectWrapper.
        template.process(paramValues, writer);
        return writer.toString();
    }

    public static String getFreemarkerString(FormulaFreemarkerVOInterface data, String templateName) {
        String result = null;
        try {
            result = analysisTemplate(data, getTemplate(templateName));
        } catch (IOException | TemplateException e) {
            LOGGER.error("freemarker_analysis_error:", e);
            throw new KDBizException("freemarker_analysis_error:" + e.getMessage());
        }
        return result;
    }
}
