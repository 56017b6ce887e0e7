// Stand-in of the host platform class kd.bos.permission.model.UserParam, written from this project's callers.
package kd.bos.permission.model;

/** Passed along by the project's sync models; no member of it is read. */
public class UserParam {
}
