// Stand-in of the host platform class kd.bos.metadata.entity.commonfield.Field, written from this project's callers.
package kd.bos.metadata.entity.commonfield;

import kd.bos.metadata.entity.EntityItem;

/** A field of an entity definition: its column name and its features. */
public abstract class Field<T> extends EntityItem<T> {

    private String fieldName;
    private final Features features = new Features();

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public Features getFeatures() {
        return features;
    }

    /** What a user may do with the field. */
    public static class Features {

        private boolean importable = true;

        public boolean isImportable() {
            return importable;
        }

        public void setImportable(boolean importable) {
            this.importable = importable;
        }
    }
}
