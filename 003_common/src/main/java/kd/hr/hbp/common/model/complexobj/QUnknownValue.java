/*
 * Serializable marker whose only instance built here is the static value, printing as "UNKNOWN";
 * the private constructor blocks others.
 */
package kd.hr.hbp.common.model.complexobj;

import java.io.Serializable;

/**
 * 未定值，在动态过滤条件中表示无法确定的值
 */
public class QUnknownValue implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final QUnknownValue value = new QUnknownValue();

    private QUnknownValue() {
    }

    @Override
    public String toString() {
        return "UNKNOWN";
    }
}
