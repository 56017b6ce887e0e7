/*
 * Gives a serializable HashMap from String keys to StaffQueryOutParam its own type.
 */
package kd.hr.hbp.common.model.org.staff;

import java.util.HashMap;

public class StaffQueryOutParamMap extends HashMap<String, StaffQueryOutParam> {
    private static final long serialVersionUID = -9056699057560367832L;
}
