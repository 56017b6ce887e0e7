/*
 * Scopes an API annotation may declare; the annotation defaults to ALL.
 */
package kd.hr.hbp.business.service.diff.annotaion;

public enum KDOpenAopAPIScope {
   ALL, BEFORE, AFTER
}
