/*
 * Describes a function's return value by four strings: data type, value key, name and description.
 * They are filled either all at once through the four-argument constructor or one by one through
 * the setters, and the class is Serializable.
 */
package kd.hr.hbp.business.service.formula.entity.item;

import java.io.Serializable;

/**
 * 函数返回值实体类
 */
public class ReturnItem implements Serializable {

    private static final long serialVersionUID = -4653404242184106089L;

    /**
     * The data type is kept as free text, not as a DataTypeEnum.
     */
    private String returnDataType;
    private String returnValueKey;
    private String returnName;
    private String returnDesc;

    public ReturnItem() {
    }


    public ReturnItem(String returnDataType, String returnValueKey, String returnName, String returnDesc) {
        this.returnDataType = returnDataType;
        this.returnValueKey = returnValueKey;
        this.returnName = returnName;
        this.returnDesc = returnDesc;
    }


    /**
     * Exposes the serialization constant, which is static and so reads the same for every
     * instance.
     */
    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    public String getReturnDataType() {
        return returnDataType;
    }

    public void setReturnDataType(String returnDataType) {
        this.returnDataType = returnDataType;
    }

    public String getReturnValueKey() {
        return returnValueKey;
    }

    public void setReturnValueKey(String returnValueKey) {
        this.returnValueKey = returnValueKey;
    }

    public String getReturnName() {
        return returnName;
    }

    public void setReturnName(String returnName) {
        this.returnName = returnName;
    }

    public String getReturnDesc() {
        return returnDesc;
    }

    public void setReturnDesc(String returnDesc) {
        this.returnDesc = returnDesc;
    }
}
