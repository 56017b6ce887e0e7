// Stand-in of the host platform class kd.bos.list.ListFilterParameter, written from this project's callers.
package kd.bos.list;

import java.io.Serializable;

/** The preset filter of a list to be shown; the project only passes it on. */
public class ListFilterParameter implements Serializable {

    private static final long serialVersionUID = 1L;
}
