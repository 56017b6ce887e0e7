package kd.hr.hbp.business.service.formula.entity.freemarker;

/**
 * @Description: 弹框说明Freemarker模板渲染实体父类（便于不同freemarker模板)
 */
public interface FormulaFreemarkerVOInterface {
}
