// Stand-in of the host platform class kd.bos.entity.list.column.AbstractColumnDesc, written from this project's callers.
package kd.bos.entity.list.column;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * A list column over one property. With format type 2 the value is given as shown: the name of a
 * referenced row, dates as yyyy-MM-dd (HH:mm:ss when there is a time), numbers without trailing zeros.
 */
public class AbstractColumnDesc {

    private final String key;
    private final IDataEntityProperty property;
    private int formaType;

    public AbstractColumnDesc(String key, IDataEntityProperty property) {
        this.key = key;
        this.property = property;
    }

    public String getKey() {
        return key;
    }

    public void setFormaType(int formaType) {
        this.formaType = formaType;
    }

    public Object getValue(DynamicObject row) {
        Object value = row.get(property);
        if (formaType != 2 || value == null) {
            return value;
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getString("name");
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        if (value instanceof Date) {
            String text = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
            return text.endsWith(" 00:00:00") ? text.substring(0, 10) : text;
        }
        if (value instanceof BigDecimal) {
            BigDecimal n = ((BigDecimal) value).stripTrailingZeros();
            return (n.scale() < 0 ? n.setScale(0) : n).toPlainString();
        }
        return value;
    }
}
