// Stand-in of the host platform class kd.bos.entity.validate.ErrorLevel, written from this project's callers.
package kd.bos.entity.validate;

public enum ErrorLevel {
    Error,
    FatalError
}
