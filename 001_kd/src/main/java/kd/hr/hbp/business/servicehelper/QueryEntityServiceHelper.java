/*
 * Finds the data entity number behind a form by reading that form's config from the form metadata
 * cache.
 */
package kd.hr.hbp.business.servicehelper;

import kd.bos.form.FormMetadataCache;

/**
 * 高级查询查询实体相关方法的帮助类
 */
public class QueryEntityServiceHelper {

    /**
     * 高级查询查询方案表单编码的转数据实体
     *
     * @param formNumber
     *            高级查询查询方案表单编码
     * @return 数据实体编码
     */
    public static String getDataEntityNumber(final String formNumber) {
        return FormMetadataCache.getFormConfig(formNumber).getEntityTypeId();
    }

}
