// Stand-in of the host platform class kd.bos.orm.query.MultiBaseDataFilterValue, written from this project's callers.
package kd.bos.orm.query;

import java.io.Serializable;

public class MultiBaseDataFilterValue implements Serializable {
    private String baseDataName;
    private String joinProperty;
    private Object value;

    public MultiBaseDataFilterValue(String baseDataName, String joinProperty, Object value) {
        this.baseDataName = baseDataName;
        this.joinProperty = joinProperty;
        this.value = value;
    }

    public String getBaseDataName() { return baseDataName; }
    public String getJoinProperty() { return joinProperty; }
    public Object getValue() { return value; }
}
