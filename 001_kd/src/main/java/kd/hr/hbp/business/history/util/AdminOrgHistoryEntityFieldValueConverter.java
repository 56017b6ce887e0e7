/*
 * Supplies one shared converter for the main entity field "adminorg" and entity type "1010". It
 * does so by overriding the abstract converter's two hooks.
 */
package kd.hr.hbp.business.history.util;

public class AdminOrgHistoryEntityFieldValueConverter extends AbstractHistoryEntityFieldValueConverter{

    /**
     * Created eagerly once; the private constructor leaves getInstance as the only way to reach
     * it.
     */
    private static final AdminOrgHistoryEntityFieldValueConverter CONVERTER = new AdminOrgHistoryEntityFieldValueConverter();

    private AdminOrgHistoryEntityFieldValueConverter() {
        super();
    }

    public static AdminOrgHistoryEntityFieldValueConverter getInstance(){
        return CONVERTER;
    }

    @Override
    protected String getMainEntityField() {
        return "adminorg";
    }

    @Override
    protected String getEntityType() {
        return "1010";
    }
}
