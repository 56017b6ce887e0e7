// Stand-in of the host platform class kd.bos.dataentity.serialization.DataEntitySerializerOption, written from this project's callers.
package kd.bos.dataentity.serialization;

public class DataEntitySerializerOption {
    private boolean includeComplexProperty;

    public boolean isIncludeComplexProperty() { return includeComplexProperty; }
    public void setIncludeComplexProperty(boolean includeComplexProperty) { this.includeComplexProperty = includeComplexProperty; }
}
