/*
 * Reads a JVM system property and returns it decoded when DAbcEncrypter reports it as encrypted;
 * plain values come back unchanged.
 */
package kd.hr.hbp.common.util;

import kd.bos.encrypt.impl.DAbcEncrypter;

/**
 * @desc: 系统配置工具类
 *
 */
public class SystemPropertyUtils {

    /**
     * 读取系统属性，已加密的值解密后返回
     *
     * @param key    key
     * @return val
     */
    public static String mcDecode(String key) {
        DAbcEncrypter instance = DAbcEncrypter.getInstance();
        String property = System.getProperty(key);
        if (instance.isEncrypted(property)) {
            property = instance.decode(property);
        }
        return property;
    }

}
