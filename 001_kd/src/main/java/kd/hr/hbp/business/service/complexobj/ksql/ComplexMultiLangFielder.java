/*
 * Special-field loader for multilingual fields. It picks fields marked multilingual, reads them
 * from each field's multi-language table, limits rows to the current request language and writes
 * back only non-empty values. A missing translation therefore leaves the row's existing value
 * untouched.
 */
package kd.hr.hbp.business.service.complexobj.ksql;

import java.util.Map;
import java.util.function.Predicate;

import kd.bos.context.RequestContext;
import kd.hr.hbp.business.service.complexobj.model.ComplexTableInfo;
import kd.hr.hbp.business.service.complexobj.model.EntityFieldInfo;
import kd.hr.hbp.common.util.HRObjectUtils;

public class ComplexMultiLangFielder extends ComplexSpecialFielder {

    public ComplexMultiLangFielder(boolean needLoad) {
        super(needLoad);
    }

    @Override
    public void setValue(Map<String, Object> dataMap, ComplexTableInfo complexTableInfo, String fieldName, Object fieldVal) {
        if (HRObjectUtils.isEmpty(fieldVal)) {
            return;
        }
        dataMap.put(fieldName, fieldVal);
    }

    @Override
    protected String getFieldTable(EntityFieldInfo fieldInfo) {
        return fieldInfo.getMultiLanguageTb();
    }

    @Override
    protected Predicate<? super EntityFieldInfo> fieldFilter() {
        return EntityFieldInfo::isMultiLangField;
    }

    @Override
    public String specialCondition() {
        // The language enum's name is quoted and appended after the primary-key IN clause built by
        // the base class.
        String langStr = RequestContext.get().getLang().name();
        return " and flocaleid = '" + langStr + "' ";
    }
}
