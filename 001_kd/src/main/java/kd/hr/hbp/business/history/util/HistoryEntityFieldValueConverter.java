/*
 * Converter whose entity type and main entity field are set per instance through the constructor
 * instead of by overrides.
 */
package kd.hr.hbp.business.history.util;

public class HistoryEntityFieldValueConverter extends AbstractHistoryEntityFieldValueConverter {

    public HistoryEntityFieldValueConverter(String entityType, String mainEntityField) {
        super();
        setEntityType(entityType);
        setMainEntityField(mainEntityField);
    }
}
