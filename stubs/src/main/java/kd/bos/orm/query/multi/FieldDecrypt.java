// Stand-in of the host platform class kd.bos.orm.query.multi.FieldDecrypt, written from this project's callers.
package kd.bos.orm.query.multi;

import kd.bos.dataentity.metadata.ISimpleProperty;

/** Field values are stored in plain text here, so decrypting gives the value back. */
public class FieldDecrypt {
    public static FieldDecrypt get(ISimpleProperty property) {
        return new FieldDecrypt();
    }

    public Object convert(Object value) {
        return value;
    }
}
