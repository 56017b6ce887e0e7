/*
 * Reports every entity number as single-table, without reading the argument.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel;

public class HisRegisterInfoProvider {
    public static boolean isSingleTableModel(String entityNumber) {
        return true;
    }
}
