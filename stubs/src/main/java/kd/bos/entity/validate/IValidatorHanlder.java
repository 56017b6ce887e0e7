// Stand-in of the host platform class kd.bos.entity.validate.IValidatorHanlder, written from this project's callers.
package kd.bos.entity.validate;

/** Implemented by field properties; their comparator tells whether a value counts as blank. */
public interface IValidatorHanlder {

    IValueComparator getValueComparator();

    interface IValueComparator {
        /** True when the value is blank for this field (null, empty text, zero id ...). */
        boolean compareValue(Object value);
    }
}
