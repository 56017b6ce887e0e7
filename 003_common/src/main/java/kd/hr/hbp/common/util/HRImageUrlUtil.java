/*
 * Turns relative image paths into full URLs through UrlService and leaves values that already
 * start with http as they are.
 */
package kd.hr.hbp.common.util;

import kd.bos.url.UrlService;

public class HRImageUrlUtil {

    /**
     * 补全图片url
     *
     * @param url:如pc.pic/avatar/xxx.jpg
     * @return 如http://127.0.0.1:8080/pc.pic/avatar/xxx.jpg
     */
    public static String getImageFullUrl(String url) {
        // 1.参数为空或者完整路径不补全
        if (HRStringUtils.isEmpty(url) || isFullUrl(url)) {
            // Null, empty and full URLs come back unchanged and are not trimmed.
            return url;
        }

        // 2.非完整路径进行补全
        return UrlService.getImageFullUrl(url.trim());
    }

    private static boolean isFullUrl(String url) {
        // 1.以http开头属于完整路径
        if (HRStringUtils.startsWithIgnoreCase(url, "http")) {
            return true;
        }
        // 2.缺省就是路径不完整
        return false;
    }

}
