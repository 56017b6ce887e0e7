/*
 * Supplies the multi-language hook for the shared special-field loader: its extra SQL condition
 * keeps only rows whose flocaleid equals the current request language's enum name, and setValue
 * copies only non-empty values onto result rows.
 */
package kd.hr.hbp.business.service.query.util;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.util.HRObjectUtils;

/**
 * @description 多语言字段查询加载器
 */
public class QueryMultiLangFieldLoader extends  QuerySpecialFielder {
    public QueryMultiLangFieldLoader(boolean needLoad) {
        super(needLoad);
    }

    @Override
    public void setValue(DynamicObject dynamicObject, QueryTableInfo queryTableInfo, String fieldName, Object fieldVal) {
        if (HRObjectUtils.isEmpty(fieldVal)) {
            return;
        }
        dynamicObject.set(fieldName, fieldVal);
    }

    @Override
    public String specialCondition() {
        String langStr = RequestContext.get().getLang().name();
        return " and flocaleid = '" + langStr + "' ";
    }
}
