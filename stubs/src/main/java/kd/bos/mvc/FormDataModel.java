// Stand-in of the host platform class kd.bos.mvc.FormDataModel, written from this project's callers.
package kd.bos.mvc;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;

/** A form's data model over one DynamicObject of a main entity. */
public class FormDataModel implements IDataModel {

    private final DynamicObject dataEntity;

    public FormDataModel(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return (MainEntityType) dataEntity.getDataEntityType();
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public IDataEntityProperty getProperty(String name) {
        return dataEntity.getDataEntityType().getProperties().get(name);
    }

    @Override
    public Object getValue(String name) {
        return dataEntity.get(name);
    }

    @Override
    public void setValue(String name, Object value) {
        // Writes straight through; unlike the platform model, no plugin propertyChanged event
        // fires.
        dataEntity.set(name, value);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryName) {
        return dataEntity.getDynamicObjectCollection(entryName);
    }
}
