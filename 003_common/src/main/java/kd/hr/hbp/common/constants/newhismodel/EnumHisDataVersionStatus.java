/*
 * Version status codes for history data, stored as strings from "-4" to "2"; isTemp tests one code
 * and availableStatus groups the codes at 0 or above.
 */
package kd.hr.hbp.common.constants.newhismodel;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * 任职经历数据版本状态
 *
 */

public enum EnumHisDataVersionStatus {

    /**
     * 已更正
     */
    REVISED("-4"),

    /**
     * 暂存数据
     */
    TEMP("-3"),

    /**
     * 已删除
     */
    DELETED("-2"),

    /**
     * 已作废
     */
    DISCARDED("-1"),

    /**
     * 待生效
     */
    TO_BE_EFFECT("0"),

    /**
     * 生效中
     */
    EFFECTING("1"),

    /**
     * 已失效
     */
    INVALIDED("2");

    /**
     * 数据版本状态的值
     */
    private final String status;

    public String getStatus() {
        return this.status;
    }

    /**
     * 初始化数据版本枚举项
     *
     * @param status 数据版本状态的值
     */
    EnumHisDataVersionStatus(String status) {
        this.status = status;
    }

    /**
     * 枚举是否是暂存
     *
     * @param dataVersionValue 数据版本的值
     */
    public static boolean isTemp(String dataVersionValue) {
        // Calls equals on the constant's code, so null returns false instead of throwing; "-3" is
        // the only input that returns true.
        return TEMP.getStatus().equals(dataVersionValue);
    }

    /**
     * 数据有效版本
     */
    public static Set<String> availableStatus() {
        // Builds a new set on each call holding "1", "0" and "2"; every negative code is left out.
        return Stream.of(EFFECTING.getStatus(), TO_BE_EFFECT.getStatus(), INVALIDED.getStatus()).collect(Collectors.toSet());
    }
}
