/*
 * Holds a formula result item: it adds data length, scale and a proportion flag to the inherited
 * calculation item fields. getDyByResultItem copies an item into a new DynamicObject of a given
 * type. checkValueIsNull checks the inherited id, name, item category, unique code and data type,
 * and throws one KDBizException that lists every missing value.
 */
package kd.hr.hbp.business.service.formula.entity.item;

import java.text.MessageFormat;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 用于作为结果域的计算项
 */
public class ResultItem extends CalItem {

    private static final long serialVersionUID = -7196618050980486235L;

    protected boolean isCalProportionItem;//是否计算比例项
    /**
     * dataLength and scale are copied as they are, possibly null, into datalength and scale by
     * getDyByResultItem, and checkValueIsNull does not require them.
     */
    private Integer dataLength;
    private Integer scale;

    public Integer getDataLength() {
        return dataLength;
    }

    public void setDataLength(Integer dataLength) {
        this.dataLength = dataLength;
    }

    public Integer getScale() {
        return scale;
    }

    public void setScale(Integer scale) {
        this.scale = scale;
    }

    public boolean isCalProportionItem() {
        return isCalProportionItem;
    }

    public void setCalProportionItem(boolean calProportionItem) {
        isCalProportionItem = calProportionItem;
    }

    /**
     * Builds a fresh DynamicObject of the caller's type and fills it from the item. The unique
     * code fills both number and uniquecode, status is always "C" and enable is always "1".
     */
    public static DynamicObject getDyByResultItem(
            ResultItem resultItem, DynamicObjectType type) {
        DynamicObject data = new DynamicObject(type);
        data.set("id", resultItem.getId());
        data.set("name", resultItem.getName());
        data.set("itemcategory", resultItem.getItemCategory());
        data.set("number", resultItem.getUniqueCode());
        data.set("uniquecode", resultItem.getUniqueCode());
        // getDataType() is dereferenced here, so a null data type throws at this point, while
        // checkValueIsNull reports that same case as a KDBizException.
        data.set("datatype", resultItem.getDataType().name());
        data.set("datalength",resultItem.getDataLength());
        data.set("scale",resultItem.getScale());
        // The proportion flag is stored as the string "1" or "0", not as a boolean.
        data.set("issubsectionitem", resultItem.isCalProportionItem() ? "1":"0");
        data.set("status", "C");
        data.set("enable", "1");
        return data;
    }

    /**
     * Collects every failed check into one message instead of stopping at the first. Each template
     * carries {0} and {1}, and the single MessageFormat call at the end fills every {0} with
     * resultItemPropertyName and every {1} with id. Example: an empty name and an empty category,
     * with property "result" and id "42", give two segments, each naming result and ending id=42.
     */
    public static void checkValueIsNull(ResultItem resultItem, String resultItemPropertyName) {
        StringBuilder errorMsg = new StringBuilder();
        // Stays null when the item itself is null, so that message ends in id=null.
        String id = null;
        if (Objects.isNull(resultItem)) {
            errorMsg.append(ResManager.loadKDString("{0}对象为空,id={1};", "ResultItem_0", "hrmp-hbp-business"));
        }else {
            id = resultItem.getId();
            if (HRStringUtils.isEmpty(id)) {
                errorMsg.append(ResManager.loadKDString("{0}id为空,id={1};", "ResultItem_1", "hrmp-hbp-business"));
            }
            if (HRStringUtils.isEmpty(resultItem.getName())) {
                errorMsg.append(ResManager.loadKDString("{0}名称为空,id={1};", "ResultItem_2", "hrmp-hbp-business"));
            }
            if (HRStringUtils.isEmpty(resultItem.getItemCategory())) {
                errorMsg.append(ResManager.loadKDString("{0}项目分类为空,id={1};", "ResultItem_3", "hrmp-hbp-business"));
            }
            if (HRStringUtils.isEmpty(resultItem.getUniqueCode())) {
                errorMsg.append(ResManager.loadKDString("{0}唯一编码为空,id={1};", "ResultItem_4", "hrmp-hbp-business"));
            }
            if (Objects.isNull(resultItem.getDataType())) {
                errorMsg.append(ResManager.loadKDString("{0}数据类型为空,id={1};", "ResultItem_5", "hrmp-hbp-business"));
            }
        }
        if (HRStringUtils.isNotEmpty(errorMsg.toString())) {
            throw new KDBizException(MessageFormat.format(errorMsg.toString(),resultItemPropertyName, id));
        }

    }
}
