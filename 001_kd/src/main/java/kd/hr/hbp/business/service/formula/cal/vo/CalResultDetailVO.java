/*
 * Holds the detail of one calculation for one parameter: a paramId linking it to its main record,
 * the CalRecordVO of calculation factors, and three maps for values still to be summed, summed
 * results and results of external custom items. The three maps are created with each instance and
 * have no setters. Callers fill and read them through the getters, which return the live maps, not
 * copies.
 */
package kd.hr.hbp.business.service.formula.cal.vo;

import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.Map;

/**
 * 每个计算项的明细结果VO
 *
 */
public class CalResultDetailVO implements Serializable {

    private static final long serialVersionUID = 6858675219993617298L;
    /**
     * 关联主VO 的paramId
     */
    private String paramId;
    /**
     * 计算因子VO
     */
    private CalRecordVO calRecord;
    /**
     * 每个计算项要累加的明细结果
     */
    private final Map<String, AddSumVO> addSumMap = Maps.newHashMap();
    /**
     * 累加后的计算结果
     */
    private final Map<String, CalResultVO> sumResultMap = Maps.newHashMap();
    /**
     * 外部自定义项的计算结果
     */
    private final Map<String, Object> outCustomItemResultMap = Maps.newHashMapWithExpectedSize(16);

    /**
     * Leaves paramId and calRecord null, but the three maps are still created, so their getters
     * never return null.
     */
    public CalResultDetailVO() {
    }

    public CalResultDetailVO(String paramId) {
        this.paramId = paramId;
    }

    public String getParamId() {
        return paramId;
    }

    public void setParamId(String paramId) {
        this.paramId = paramId;
    }

    public CalRecordVO getCalRecord() {
        return calRecord;
    }

    public void setCalRecord(CalRecordVO calRecord) {
        this.calRecord = calRecord;
    }

    /**
     * Returns the live map, so entries a caller puts here stay in this object and show up in
     * toString.
     */
    public Map<String, CalResultVO> getSumResultMap() {
        return sumResultMap;
    }

    public Map<String, AddSumVO> getAddSumMap() {
        return addSumMap;
    }

    public Map<String, Object> getOutCustomItemResultMap() {
        return outCustomItemResultMap;
    }

    @Override
    public String toString() {
        return "CalResultDetailVO{" +
                "paramId='" + paramId + '\'' +
                ", calRecord=" + calRecord +
                ", addSumMap=" + addSumMap +
                ", sumResultMap=" + sumResultMap +
                ", outCustomItemResultMap=" + outCustomItemResultMap +
                '}';
    }
}
