/*
 * Converts between java.awt.Color and hex strings of the form #RRGGBB or #RRGGBBAA. parseColor
 * reads two-digit channels after the leading character, and colorToHexStr writes them back in the
 * same order in uppercase, so the two methods round-trip.
 */
package kd.hr.hbp.common.util;

import java.awt.Color;
import java.util.Locale;

/**
 * 颜色相关工具类
 */
public class HRColorUtils {

    /**
     * 将十六进制字符串解析成java的颜色对象
     *
     * @param strColor 十六进制颜色描述字符串
     * @return
     */
    public static Color parseColor(String strColor) {
        // The first character is skipped without being checked. Any missing or non-hex digits,
        // including input shorter than 7 characters, are rethrown as IllegalArgumentException. For
        // example, "#FF8000" gives (255,128,0), and a ninth and tenth digit set the alpha.
        Color color = null;
        try {
            String strR = strColor.substring(1, 3);
            String strG = strColor.substring(3, 5);
            String strB = strColor.substring(5, 7);

            if (strColor.length() > 7) {
                String strA = strColor.substring(7, 9);
                color = new Color(Integer.parseInt(strR, 16), Integer.parseInt(strG, 16),
                        Integer.parseInt(strB, 16), Integer.parseInt(strA, 16));
            } else {
                color = new Color(Integer.parseInt(strR, 16), Integer.parseInt(strG, 16),
                        Integer.parseInt(strB, 16));
            }
        } catch (Exception err) {
            throw new IllegalArgumentException(err);
        }
        return color;
    }

    /**
     * java的颜色对象转换成十六进制字符串
     *
     * @param color java的颜色对象
     * @return
     */
    public static String colorToHexStr(Color color) {
        // Each channel is padded to two hex digits and the result is uppercased. Alpha is appended
        // only when it is not 255, so opaque colors stay six digits. For example, Color(255,8,0)
        // gives "#FF0800".
        StringBuilder colorstr = new StringBuilder("#");
        String str = Integer.toHexString(color.getRed());
        if (str.length() > 2) {
            colorstr.append(str.substring(0, 2));
        } else if (str.length() < 2) {
            colorstr.append('0').append(str);
        } else {
            colorstr.append(str);
        }
        str = Integer.toHexString(color.getGreen());
        if (str.length() > 2) {
            colorstr.append(str.substring(0, 2));
        } else if (str.length() < 2) {
            colorstr.append('0').append(str);
        } else {
            colorstr.append(str);
        }
        str = Integer.toHexString(color.getBlue());
        if (str.length() > 2) {
            colorstr.append(str.substring(0, 2));
        } else if (str.length() < 2) {
            colorstr.append('0').append(str);
        } else {
            colorstr.append(str);
        }
        if (color.getAlpha() != 255) {
            str = Integer.toHexString(color.getAlpha());
            if (str.length() > 2) {
                colorstr.append(str.substring(0, 2));
            } else if (str.length() < 2) {
                colorstr.append('0').append(str);
            } else {
                colorstr.append(str);
            }
        }
        return colorstr.toString().toUpperCase(Locale.ROOT);
    }
}
