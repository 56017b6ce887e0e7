/*
 * Plain delegating class loader. Each instance gives generated classes a separate namespace.
 */
package kd.hr.hbp.business.service.formula.cal;

/**
 * 类加载器
 */
class MyClassLoader extends ClassLoader {
    MyClassLoader(ClassLoader parent) {
        super(parent);
    }
}
