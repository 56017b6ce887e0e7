// Stand-in of the host platform class kd.bos.entity.validate.ValidatePriority, written from this project's callers.
package kd.bos.entity.validate;

/** Validators run in this order; those that set none run between First and Last. */
public enum ValidatePriority {
    First,
    Default,
    Last
}
