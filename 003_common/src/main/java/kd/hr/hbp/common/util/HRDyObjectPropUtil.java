/*
 * Null-tolerant readers for common DynamicObject properties. On a null object they return 0, null
 * or "" depending on the method instead of throwing, and otherwise they read "id", "name" or the
 * named property directly.
 */
package kd.hr.hbp.common.util;

import kd.bos.dataentity.entity.DynamicObject;

public class HRDyObjectPropUtil {

    /**
     * Returns the primitive 0 for null, while getIdLongObject returns null, letting callers tell a
     * missing object apart.
     */
    public static  long getId(DynamicObject dy){
        if(null ==dy){
            return 0L;
        }

       return  dy.getLong("id");
    }

    public static  Long getIdLongObject(DynamicObject dy){
        if(null ==dy){
            return null;
        }

        return  dy.getLong("id");
    }

    public  static  String getName(DynamicObject dy){

       return  getString(dy,  "name");
    }
    public  static  String getString(DynamicObject dy, String propName){
        if(null ==dy){
            return  "";
        }
        return  dy.getString(propName);
    }
    public static DynamicObject getDynamicObject(DynamicObject dy, String propName){
        if(null ==dy){
            return null;
        }
        return dy.getDynamicObject(propName);
    }
}
