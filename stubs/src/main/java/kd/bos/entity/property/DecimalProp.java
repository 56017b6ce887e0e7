// Stand-in of the host platform class kd.bos.entity.property.DecimalProp, written from this project's callers.
package kd.bos.entity.property;

import java.math.BigDecimal;

public class DecimalProp extends FieldProp {
    private int scale = 10;
    private int precision = 23;

    public DecimalProp() {
        propertyType = BigDecimal.class;
        defaultValue = BigDecimal.ZERO;
    }

    public int getScale() { return scale; }
    public void setScale(int scale) { this.scale = scale; }
    public int getPrecision() { return precision; }
    public void setPrecision(int precision) { this.precision = precision; }
}
