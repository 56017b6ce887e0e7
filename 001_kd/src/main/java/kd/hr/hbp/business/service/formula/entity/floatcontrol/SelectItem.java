/*
 * Builds the entries of the formula editor's dropdown lists, one entry per selectable value. Each
 * entry carries a display value, a quoted show key, a bracketed unique key, the value used when
 * the formula executes, and a combined show-unique key. The two static factories fill all of these
 * in one pass. One factory works from a base-data row and the other from a value-map option.
 */
package kd.hr.hbp.business.service.formula.entity.floatcontrol;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ValueMapItem;
import kd.hr.hbp.business.service.formula.entity.item.CalItem;
import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;
import kd.hr.hbp.business.service.formula.enums.OperatorEnum;

/**
 * @Description: 函数示例值/公式下拉列表元素模型
 */
public class SelectItem {

    /**
     * 用于显示的key值
     */
    private String showKey;
    /**
     * Bracketed key from getUniqueKey(String); it stays null for base-data items whose data type
     * is not BASE, so SelectListItem then indexes them by show key only.
     */
    private String uniqueKey;
    /**
     * Show key, the SPOT alias and the unique key joined together, so a displayed value can be
     * traced back to its real key.
     */
    private String showUniqueKey;

    /**
     * 实体编码
     */
    private String entityNumber;

    /**
     * 显示的值
     */
    private String showValue;
    /**
     * 执行使用的值
     */
    private String executeValue;

    /**
     * 数据类型
     */
    private DataTypeEnum dataType;

    public String getShowKey() {
        return showKey;
    }

    public void setShowKey(String showKey) {
        this.showKey = showKey;
    }

    public String getUniqueKey() {
        return uniqueKey;
    }

    public void setUniqueKey(String uniqueKey) {
        this.uniqueKey = uniqueKey;
    }

    public String getShowUniqueKey() {
        return showUniqueKey;
    }

    public void setShowUniqueKey(String showUniqueKey) {
        this.showUniqueKey = showUniqueKey;
    }

    public String getShowValue() {
        return showValue;
    }

    public void setShowValue(String showValue) {
        this.showValue = showValue;
    }

    /**
     * Wraps the text in double quotes, e.g. Zhang becomes "Zhang"; the static overload sits beside
     * the instance getter of the same name.
     */
    public static String getShowKey(String showValue) {
        return '"' + showValue + '"';
    }

    /**
     * Wraps the text in square brackets, e.g. a.b.1 becomes [a.b.1].
     */
    public static String getUniqueKey(String showKey) {
        return '[' + showKey + ']';
    }

    public String getExecuteValue() {
        return executeValue;
    }

    public void setExecuteValue(String executeValue) {
        this.executeValue = executeValue;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public DataTypeEnum getDataType() {
        return dataType;
    }

    public void setDataType(DataTypeEnum dataType) {
        this.dataType = dataType;
    }

    /**
     * 通过基础资料属性选项创建对象
     *
     * @param calItem 取数项
     * @param data    基础资料属性创建该对象
     * @return 创建的下拉框对象
     */
    public static SelectItem getSelectItemByBaseData(CalItem calItem, DynamicObject data) {
        String entityNumber = calItem.getEntityNumber();
        String propField = calItem.getPropertyField();
        // The property field may list several fields separated by commas, and each one adds a part
        // to the display value.
        String[] fields = propField.split(",");
        SelectItem selectItem = new SelectItem();
        StringBuilder showValue = new StringBuilder();
        for (String field : fields) {
            showValue.append(data.getString(field)).append("_");
        }
        // Strips the trailing underscore, so the fields number and name with values 001 and Zhang
        // give 001_Zhang; the length check avoids deleteCharAt(-1) when the split yields no
        // fields.
        String value = showValue.length() > 0 ?
                showValue.deleteCharAt(showValue.length() - 1).toString() : showValue.toString();
        // BASE items execute with the row's id and get a unique key of uniqueCode, entityNumber
        // and id joined by the SPOT alias; other types execute with the joined display text.
        if (DataTypeEnum.BASE == calItem.getDataType()) {
            selectItem.setUniqueKey(getUniqueKey(calItem.getUniqueCode()
                    + OperatorEnum.SPOT.getAlias() + entityNumber + OperatorEnum.SPOT.getAlias() + data.getString("id")));
            selectItem.setExecuteValue(data.getString("id"));
        }else {
            selectItem.setExecuteValue(value);
        }
        String showKey = getShowKey(value);
        selectItem.setShowKey(showKey);
        selectItem.setShowValue(value);
        selectItem.setEntityNumber(entityNumber);
        selectItem.setDataType(calItem.getDataType());
        // 主要是为了显示和真实值的区分以及正则匹配的时候的唯一标致
        selectItem.setShowUniqueKey(showKey + OperatorEnum.SPOT.getAlias() + selectItem.getUniqueKey());
        return selectItem;
    }

    /**
     * 通过查询字段下拉选项创建对象
     *
     * @param calItem       取数项
     * @param queryItemBean 取数项下拉对象
     * @return 创建的下拉框对象
     */
    public static SelectItem getSelectItemByValueMapItem(CalItem calItem, ValueMapItem queryItemBean) {
        // 下拉项对象
        SelectItem selectItem = new SelectItem();
        selectItem.setShowKey(getShowKey(queryItemBean.getName().getLocaleValue()));
        // The unique key is built from entity number, property field and option value, so the same
        // value under another field gets a different key.
        selectItem.setUniqueKey(getUniqueKey(calItem.getEntityNumber() + OperatorEnum.SPOT.getAlias() +
                calItem.getPropertyField() + OperatorEnum.SPOT.getAlias() + queryItemBean.getValue()));
        selectItem.setShowValue(queryItemBean.getName().getLocaleValue());
        // The option's stored value, not its localized name, is what the formula runs with.
        selectItem.setExecuteValue(queryItemBean.getValue());
        selectItem.setEntityNumber(calItem.getEntityNumber());
        selectItem.setDataType(calItem.getDataType());
        selectItem.setShowUniqueKey(selectItem.getShowKey() + OperatorEnum.SPOT.getAlias() + selectItem.getUniqueKey());
        return selectItem;
    }

}
