package kd.hr.hbp.common.constants;

/**
 * 颜色统一管理常量
 *
 */
public interface HRColorConstants {

    /**
     * Colours are #RRGGBB hex strings. Keep them in that form wherever a caller expects a colour
     * value.
     */
    String COLOR_BLACK = "#333333"; //设置为黑色
    String COLOR_ORANGE = "#FC8555"; //橘黄色
    String COLOR_GREEN = "#26B175"; //绿色
    String COLOR_RED = "#FF0000"; //红色
    String COLOR_GRAY = "#bbbbbb"; //灰色
    String COLOR_WHITE = "#ffffff"; //白色
    /**
     * The value is only "#F5F6F8". The rest of the trailing comment is not part of the colour.
     */
    String COLOR_LIGHT_GRAY = "#F5F6F8"; //浅灰#F5F6F8/blue_stroke@1
    String COLOR_GRAY_WHITE = "#D8D8D8"; //灰白
    String COLOR_BLUE_VIOLET= "#5E80EB"; //蓝紫
    String COLOR_SILVERY_GRAY = "#CCCCCC"; //银灰
    String COLOR_FOOT_GRAY = "#666666"; //脚注灰
    String COLOR_ROUND_GRAY = "#c7cdb3"; //灰多边形内环
    String COLOR_BLUE = "#0000ff"; //蓝色
    String COLOR_DEEP_BLUE = "#7A9AFD"; //深蓝
    String COLOR_SKY_BLUE = "#56A4FF"; //天蓝
    String COLOR_SHALLOW_GREEN = "#2EC6C8"; //浅绿
    String COLOR_BRIGHT_NAVY_BLUE = "#FAFDFF"; //亮瓦蓝

    /**
     * 获取主题颜色
     */
    String COLOR_THEME="themeColor";


}
