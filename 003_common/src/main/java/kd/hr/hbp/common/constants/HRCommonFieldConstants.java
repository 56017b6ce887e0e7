package kd.hr.hbp.common.constants;

/**
 * 常用公共字段常量定义
 */
public interface HRCommonFieldConstants {
    /** 初始化状态 */
    String INIT_STATUS = "initstatus";
}
