// Stand-in of the host platform class kd.bos.dataentity.metadata.IDataEntityProperty, written from this project's callers.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty extends IMetadata {
    Class<?> getPropertyType();

    Object getValue(Object dataEntity);

    void setValue(Object dataEntity, Object value);

    Object getValueFast(Object dataEntity);

    void setValueFast(Object dataEntity, Object value);

    LocaleString getDisplayName();

    IDataEntityType getParent();

    int getOrdinal();

    boolean isDbIgnore();

    String getTableGroup();

    boolean isEncrypt();

    boolean isEnableNull();

    int getDbType();

    boolean isReadOnly();

    boolean hasDefaultValue();
}
