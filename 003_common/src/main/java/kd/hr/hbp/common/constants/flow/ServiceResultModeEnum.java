/*
 * Result modes for service handling, synchronous with code 1 and asynchronous with code 2, each
 * carrying an HBPI18NParam label.
 */
package kd.hr.hbp.common.constants.flow;

import kd.hr.hbp.common.entity.HBPI18NParam;

/**
 * 服务处理结果模式枚举
 *
 */
public enum ServiceResultModeEnum {

    /** 同步 */
    MODE_SYN(1, new HBPI18NParam("同步", "ServiceResultModeEnum_1", "hrmp-hbp-business")),
    /** 异步 */
    MODE_ASYN(2, new HBPI18NParam("异步", "ServiceResultModeEnum_2", "hrmp-hbp-business"));

    /** 类型 */
    private int type;

    /** 名称 */
    private HBPI18NParam name;

    ServiceResultModeEnum(int type, HBPI18NParam name) {
        this.type = type;
        this.name = name;
    }

    /**
     * Codes start at 1, so an int 0 or any value above 2 matches neither constant.
     */
    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public HBPI18NParam getName() {
        return name;
    }

    public void setName(HBPI18NParam name) {
        this.name = name;
    }
}
