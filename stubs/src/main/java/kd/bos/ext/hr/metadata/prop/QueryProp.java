// Stand-in of the host platform class kd.bos.ext.hr.metadata.prop.QueryProp, written from this project's callers.
package kd.bos.ext.hr.metadata.prop;

import kd.bos.entity.property.FieldProp;

/** A field whose value is looked up by a query when shown, not stored in the entity's table. */
public class QueryProp extends FieldProp {
}
