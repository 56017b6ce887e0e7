/*
 * Builds QFilter conditions on a named field, either equality or "in" membership, plus preset
 * filters on the "enable" field.
 */
package kd.hr.hbp.common.util;

import java.util.Arrays;
import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class HRQFilterHelper {

    public static QFilter buildEql(String filed, Object val){
        return new QFilter(filed, "=", val);
    }

    /**
     * Filters on the referenced object's "id", not on the object itself.
     */
    public static QFilter buildEql(String filed, DynamicObject baseDataDyn){
        return new QFilter(filed, "=", baseDataDyn.get("id"));
    }

    public static QFilter buildIn(String filed, Object... vals){
        return new QFilter(filed, "in", Arrays.stream(vals).toArray());
    }

    public static QFilter buildIn(String filed, Collection vals){
        return new QFilter(filed, "in", vals);
    }

    /**
     * enable is compared with the string values "1" and "0", not with numbers.
     */
    public static QFilter buildEnable(){
        return new QFilter("enable", "=", "1");
    }

    public static QFilter buildDisable(){
        return new QFilter("enable", "=", "0");
    }
}
