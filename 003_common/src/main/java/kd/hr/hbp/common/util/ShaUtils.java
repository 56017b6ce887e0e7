package kd.hr.hbp.common.util;

import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.function.Function;

import javax.xml.bind.DatatypeConverter;

/**
 * SHA256|SHA512，不可逆算法加密字符串
 *
 */
public class ShaUtils {
    public final static int SALT_SIZE = 16;

    /**
     * sha256加密字符串
     *
     * @param input 加密前的明文
     * @param salt  随机盐值
     * @return 64位十六进制字符串
     */
    public static String hashingBySha256(String input, String salt) {
        return hashing(input, salt, str -> Hashing.sha256().hashString(str, StandardCharsets.UTF_8).toString());
    }

    /**
     * sha512加密字符串
     *
     * @param input 加密前的明文
     * @param salt  随机盐值
     * @return 128位十六进制字符串
     */
    public static String hashingBySha512(String input, String salt) {
        return hashing(input, salt, str -> Hashing.sha512().hashString(str, StandardCharsets.UTF_8).toString());
    }

    /**
     * 加密算法
     *
     * @param input    加密前的明文
     * @param salt     随机盐值
     * @param hashFunc 加密算法
     * @param <R>      算法加密后的类型
     * @return 密文
     */
    private static <R> R hashing(String input, String salt, Function<String, R> hashFunc) {
        // Empty input is rejected with NullPointerException. An empty salt is allowed and hashes
        // the input alone.
        if (HRStringUtils.isEmpty(input)) {
            throw new NullPointerException("the string to be decrypted is empty!");
        }
        if (HRStringUtils.isEmpty(salt)) {
            return hashFunc.apply(input);
        }
        // The salt is joined with a colon, so the same pair must be supplied again to reproduce
        // the hex digest.
        return hashFunc.apply(input + ":" + salt);
    }


    /**
     * 获取SHA随机盐值
     *
     * @return 十六进制随机盐值
     */
    public static String getSalt() throws NoSuchAlgorithmException {

        SecureRandom random = new SecureRandom();
        // 16 random bytes give a 32-character uppercase hex salt.
        byte[] bytes = new byte[SALT_SIZE];
        random.nextBytes(bytes);
        /*
         * 将所有字节(byte)转成16进制字符串
         */
        return DatatypeConverter.printHexBinary(bytes);

    }
}
