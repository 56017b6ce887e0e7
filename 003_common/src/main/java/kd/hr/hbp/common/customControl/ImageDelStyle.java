package kd.hr.hbp.common.customControl;

/**
 * @Descripation: 图片删除符号样式定义
 */
public enum ImageDelStyle {
    // 负号
    MINUSSIGN,
    // 乘号
    MULTIPLICATIONSIGN
}
