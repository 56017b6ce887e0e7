/*
 * Describes a proportion rule: the ids of the numerator and denominator items whose ratio forms
 * the proportion, and the number of decimal places and rounding mode for that value. It is a plain
 * serializable holder with accessors and a toString.
 */
package kd.hr.hbp.business.service.formula.cal.vo;

import java.io.Serializable;
import java.math.RoundingMode;

/**
 * <p>
 *  比例规则VO
 * </p>
 *
 */
public class ProportionRuleVO implements Serializable {

    private static final long serialVersionUID = -3902594273616345644L;

    /**
     * 比例规则ID
     */
    private String id;
    
    /**
     * 分子薪酬项目ID
     */
    private Long numeratorId;

    /**
     * 分母薪酬项目ID
     */
    private Long denominatorId;

    /**
     * 比例值小数点位数
     */
    private Integer scale;

    /**
     * 比例值舍入方式，默认四舍五入
     */
    private RoundingMode roundingMode = RoundingMode.HALF_UP;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Long getNumeratorId() {
        return numeratorId;
    }

    public void setNumeratorId(Long numeratorId) {
        this.numeratorId = numeratorId;
    }

    public Long getDenominatorId() {
        return denominatorId;
    }

    public void setDenominatorId(Long denominatorId) {
        this.denominatorId = denominatorId;
    }

    /**
     * Boxed, so it is null until set; unlike the rounding mode, no default scale is given here.
     */
    public Integer getScale() {
        return scale;
    }

    public void setScale(Integer scale) {
        this.scale = scale;
    }

    /**
     * Returns HALF_UP unless a caller sets another mode; with scale 2, HALF_UP turns 0.125 into
     * 0.13 and 0.124 into 0.12.
     */
    public RoundingMode getRoundingMode() {
        return roundingMode;
    }

    public void setRoundingMode(RoundingMode roundingMode) {
        this.roundingMode = roundingMode;
    }

    @Override
    public String toString() {
        return "ProportionRuleVO{" +
                "id='" + id + '\'' +
                ", numeratorId=" + numeratorId +
                ", denominatorId=" + denominatorId +
                ", scale=" + scale +
                ", roundingMode=" + roundingMode +
                '}';
    }

}
