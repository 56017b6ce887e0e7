/*
 * Names the CSS keyword values for flex direction, cross-axis alignment, justify-content spacing
 * and overflow, so layout code can set styles without spelling the keywords by hand. Each value is
 * the CSS keyword verbatim and in lower case.
 */
package kd.hr.hbp.common.constants;

public interface HRStyleConstants {
    /**
     * 主轴方向--列
     */
    String DIRECTION_COLUMN = "column";
    /**
     * 主轴方向--行
     */
    String DIRECTION_ROW = "row";
    /**
     * 起始位置对齐
     */
    String ALIGN_FLEX_START = "flex-start";
    /**
     * 末尾位置对齐
     */
    String ALIGN_FLEX_END = "flex-end";

    /**
     * 拉伸对齐
     */
    String ALIGN_STRETCH = "stretch";

    /**
     * 居中对齐
     */
    String ALIGN_CENTER = "center";

    /**
     * 溢出效果 -- 可见
     */
    String OVERFLOW_VISIBEL = "visible";
    /**
     * 溢出效果 -- 隐藏
     */
    String OVERFLOW_HIDDEN = "hidden";
    /**
     * 自动
     */
    String OVERFLOW_AUTO = "auto";

    /**
     * 第一个和最后一个贴边，中间元素平均分布
     */
    String JUSTIFY_CONTENT_SPACE_BETWEEN = "space-between";
    /**
     * 平均分布，左右缩进距离为元素间位间距的 1/2
     */
    String JUSTIFY_CONTENT_SPACE_AROUND = "space-around";
}
