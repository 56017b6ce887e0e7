// Stand-in of the host platform class kd.bos.entity.filter.FilterCondition, written from this project's callers.
package kd.bos.entity.filter;

import java.io.Serializable;

/** The conditions a user set in a filter panel; the project only passes it on. */
public class FilterCondition implements Serializable {

    private static final long serialVersionUID = 1L;
}
