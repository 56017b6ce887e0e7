// Stand-in of the host platform class kd.bos.entity.property.ParentBasedataProp, written from this project's callers.
package kd.bos.entity.property;

public class ParentBasedataProp extends BasedataProp {
    private String longNumberDLM = ".";

    public String getLongNumberDLM() { return longNumberDLM; }
    public void setLongNumberDLM(String longNumberDLM) { this.longNumberDLM = longNumberDLM; }
}
