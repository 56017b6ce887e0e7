/*
 * Carries the result of one calculation item for one parameter: the value and its DataTypeEnum, an
 * optional proportion, and the ids linking it to its parameter, item, unique code and prorate
 * detail. Results can nest. The time-subsection and item-subsection lists hold further CalResultVO
 * objects, so one item's result can branch into segment results that hold segments of their own.
 * Both lists start empty and have no setters. They grow only through addTimeSubResult and
 * addItemSubResult or through the live lists the getters return.
 */
package kd.hr.hbp.business.service.formula.cal.vo;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;

public class CalResultVO implements Serializable {
    private static final long serialVersionUID = 4058319012668226061L;

    /**
     * 和paramMain的paramId 相等
     */
    private String paramId;

    /**
     * 和计算项的Id 一致
     */
    private String itemId;

    /**
     * 计算项的唯一标识
     */
    private String uniqueCode;

    /**
     * 计算结果值
     */
    private Object calResultValue;

    /**
     * 比例
     */
    private BigDecimal proportion;

    /**
     * 计算结果的数据类型
     */
    private DataTypeEnum dataType;

    /**
     * 时间分段 计算结果
     */
    private final List<CalResultVO> timeSubsectionResult = Lists.newArrayList();

    /**
     * itemProrateDetailVO 的id
     */
    private String itemProrateDetailId;

    /**
     * 项目分段 计算结果
     */
    private final List<CalResultVO> itemSubsectionResult = Lists.newArrayList();

    public CalResultVO() {
        super();
    }

    public String getParamId() {
        return paramId;
    }

    public void setParamId(String paramId) {
        this.paramId = paramId;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    /**
     * The value is typed as Object, so a reader must use dataType to know how to cast it; nothing
     * in this class checks that the two agree.
     */
    public Object getCalResultValue() {
        return calResultValue;
    }

    public void setCalResultValue(Object calResultValue) {
        this.calResultValue = calResultValue;
    }

    public BigDecimal getProportion() {
        return proportion;
    }

    public void setProportion(BigDecimal proportion) {
        this.proportion = proportion;
    }

    public DataTypeEnum getDataType() {
        return dataType;
    }

    public void setDataType(DataTypeEnum dataType) {
        this.dataType = dataType;
    }

    public String getUniqueCode() {
        return uniqueCode;
    }

    public void setUniqueCode(String uniqueCode) {
        this.uniqueCode = uniqueCode;
    }

    public List<CalResultVO> getTimeSubsectionResult() {
        return timeSubsectionResult;
    }

    public String getItemProrateDetailId() {
        return itemProrateDetailId;
    }

    public void setItemProrateDetailId(String itemProrateDetailId) {
        this.itemProrateDetailId = itemProrateDetailId;
    }

    public List<CalResultVO> getItemSubsectionResult() {
        return itemSubsectionResult;
    }

    /**
     * Appends without checks, so a null entry or the same result added twice is kept, in call
     * order.
     */
    public void addTimeSubResult(CalResultVO timeSubResult) {
        this.timeSubsectionResult.add(timeSubResult);
    }

    public void addItemSubResult(CalResultVO itemSubResult) {
        this.itemSubsectionResult.add(itemSubResult);
    }

    @Override
    public String toString() {
        // Prints both child lists through their own toString, so nested segment results appear
        // recursively and the text grows with the depth and breadth of the tree.
        return "CalResultVO{" +
                "paramId='" + paramId + '\'' +
                ", itemId='" + itemId + '\'' +
                ", uniqueCode='" + uniqueCode + '\'' +
                ", calResultValue=" + calResultValue +
                ", proportion=" + proportion +
                ", dataType=" + dataType +
                ", timeSubsectionResult=" + timeSubsectionResult +
                ", itemProrateDetailId='" + itemProrateDetailId + '\'' +
                ", itemSubsectionResult=" + itemSubsectionResult +
                '}';
    }
}
