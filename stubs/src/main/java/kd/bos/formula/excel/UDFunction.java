// Stand-in of the host platform class kd.bos.formula.excel.UDFunction, written from this project's callers.
package kd.bos.formula.excel;

/** A function a caller adds to a formula context; the formula calls it by name. */
public interface UDFunction {

    String getName();

    Object call(Object... params);
}
