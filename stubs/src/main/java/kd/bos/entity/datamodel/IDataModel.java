// Stand-in of the host platform class kd.bos.entity.datamodel.IDataModel, written from this project's callers.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

/** The data behind a form: one row of an entity, read and written by property name. */
public interface IDataModel {

    MainEntityType getDataEntityType();

    DynamicObject getDataEntity();

    IDataEntityProperty getProperty(String name);

    Object getValue(String name);

    void setValue(String name, Object value);

    DynamicObjectCollection getEntryEntity(String entryName);
}
