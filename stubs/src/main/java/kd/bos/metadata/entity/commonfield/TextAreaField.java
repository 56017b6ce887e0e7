// Stand-in of the host platform class kd.bos.metadata.entity.commonfield.TextAreaField, written from this project's callers.
package kd.bos.metadata.entity.commonfield;

public class TextAreaField extends TextField {

    private int maxLength;
    private String defValue;

    public int getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public String getDefValue() {
        return defValue;
    }

    public void setDefValue(String defValue) {
        this.defValue = defValue;
    }
}
