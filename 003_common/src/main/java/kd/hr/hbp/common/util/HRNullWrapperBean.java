/*
 * Holds a Class object, given at construction, that getWrappedClass returns.
 */
package kd.hr.hbp.common.util;

public class HRNullWrapperBean<T> {
    private final Class<T> clazz;

    public HRNullWrapperBean(Class<T> clazz) {
        this.clazz = clazz;
    }

    public Class<T> getWrappedClass() {
        return clazz;
    }
}
