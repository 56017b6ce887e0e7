/*
 * Records a class, a method and a line as a plain bean, and renders them as one string for a trace
 * line.
 */
package kd.hr.hbp.business.service.complexobj.tracker;

/**
 * The code location that wrote a trace line.
 */
public class HRQueryMethodInfo {

    private String className;

    private String methodName;

    /**
     * Defaults to 0 when never set, and unset names print as "null", so toString on a fresh
     * instance gives "null.null(0)".
     */
    private int lineNumber;

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public void setLineNumber(int lineNumber) {
        this.lineNumber = lineNumber;
    }

    /**
     * For example "kd.hr.Foo.query(42)".
     */
    @Override
    public String toString() {
        return className + "." + methodName + "(" + lineNumber + ")";
    }
}
