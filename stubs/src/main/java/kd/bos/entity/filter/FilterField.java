// Stand-in of the host platform class kd.bos.entity.filter.FilterField, written from this project's callers.
package kd.bos.entity.filter;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.MainEntityType;

/** A field a filter can name, with its full path from the main entity. */
public class FilterField {

    private final IDataEntityProperty property;
    private final String fullFieldName;

    private FilterField(IDataEntityProperty property) {
        this.property = property;
        this.fullFieldName = buildPropORMFullName(property);
    }

    /** The field of the entity by name, or null when the entity has none. */
    public static FilterField create(MainEntityType entityType, String fieldName) {
        IDataEntityProperty property = entityType.findProperty(fieldName);
        return property == null ? null : new FilterField(property);
    }

    /** The property's name after the names of the entries that hold it: "entry.subentry.field". */
    public static String buildPropORMFullName(IDataEntityProperty property) {
        StringBuilder name = new StringBuilder(property.getName());
        IDataEntityType parent = property.getParent();
        while (parent != null && !(parent instanceof MainEntityType)) {
            name.insert(0, parent.getName() + ".");
            parent = parent.getParent();
        }
        return name.toString();
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    public String getFullFieldName() {
        return fullFieldName;
    }
}
