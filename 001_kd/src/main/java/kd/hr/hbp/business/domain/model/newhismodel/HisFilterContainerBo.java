/*
 * Declares a class with no members; it can only be created and passed around as a type.
 */
package kd.hr.hbp.business.domain.model.newhismodel;

public class HisFilterContainerBo {
}
