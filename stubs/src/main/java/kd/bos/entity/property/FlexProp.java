// Stand-in of the host platform class kd.bos.entity.property.FlexProp, written from this project's callers.
package kd.bos.entity.property;

public class FlexProp extends BasedataProp {
    private long flexTypeId;
    private String basePropertyKey;

    public long getFlexTypeId() { return flexTypeId; }
    public void setFlexTypeId(long flexTypeId) { this.flexTypeId = flexTypeId; }
    public String getBasePropertyKey() { return basePropertyKey; }
    public void setBasePropertyKey(String basePropertyKey) { this.basePropertyKey = basePropertyKey; }
}
