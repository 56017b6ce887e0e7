/*
 * Crypto and lookup helpers for license data. RSA-OAEP encryption has its ciphertext XORed with a
 * tenant or salt string, and cached values use AES-GCM stored as Base64 with the IV in front. It
 * also checks RSA signatures, makes SHA-256 hex digests and looks up license groups. Both decode
 * methods and both byte-level AES methods first call isAllowedClassName, which throws unless a
 * class from allowedClassNameSet is among the caller's first 20 stack frames. Crypto failures are
 * caught and reported as null or false rather than thrown, so callers must test for those results.
 */
package kd.hr.hbp.bussiness.cert;

import com.google.common.collect.Sets;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.license.service.cache.LicenseCache;
import kd.bos.license.util.LicenseGroupUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

final class HRCertUtils {
    
    private static final Log logger = LogFactory.getLog(HRCertUtils.class);
    
    /**
     * Base64 AES key that getPrivateKey uses for both AES-GCM encryption and decryption.
     */
    private static final String KEY_CERT = "abJbVXGG+aRYu3OnbMm6ZA==";
    
    private static final String KEY_CODE_TYPE = "AES";
    
    /**
     * Random IV written in front of every AES output; decrypt reads it back from the same first 12
     * bytes.
     */
    private static final int GCM_IV_LENGTH = 12; // 12 bytes
    
    /**
     * Tag length in bytes; GCMParameterSpec takes bits, so it is passed as 16 * 8 = 128.
     */
    private static final int GCM_TAG_LENGTH = 16; // 16 bytes
    
    private static final String KEY_INSTANCE_TYPE = "AES/GCM/NoPadding";
    
    // RSA 签名算法名
    private static final String SIGN_ALGORITHMS = "SHA256WithRSA";
    
    private static final String KEY_SIGN_PUBLIC = "";
    
    /**
     * Base64 PKCS#8 RSA private key used by the two-argument decode.
     */
    private static final String KEY_PRIVATE = "MIICkYNJFVOYLuvvwzhU5j2HERGVNJZZDhHmvzUpYyIFMkOMXMzrUN+q4AVU7ObyO38dzTLAQXMXmA2+"
            + "n+2gA+bULEHoLYmDNAMKBmBY0QI7LmN4/oNPeWP1WKSYcY9e84gkv1Sras1Yr9KPbTxx80gPGSKZfnfI8hHsVlQ51BUA1ZXZ"
            + "CJKhPLiNGgGDUWQ3fstdTVt+nuPi5H79OO8JQI6ZUfnDNtPXCYNWwNZRpWdFoanR671IBUkIXrianhCRWd+H8M3zeixJe0zH"
            + "ghWE1qGoXkdpxsVnex3ED3t3xRxoN4aD7FPlnWpms//V17rGnC3wmvxZ2dGcRwoVC6iu3rpzmojg42g7NT5beJ2A0DdtwL6P"
            + "NlN4YbznnC7NrPHWYDLxWeipZt2H1SiuhIaUNTXiO1mdOCgxNrs9ZLfLCUG0vaREwmILft4hGzfBMP9r5p/WSaHtWZXhHsOP"
            + "e4fJrQX2vNccN8h5vtjFJ5s8OXgDNwINl0u5Z8leIPB+WpCqysdZdXHcR2ziHR4035gC73lMo5sczX2l7K5/aTyT9cpfY+RR"
            + "5oKvtI0EaBVttGmDN02V0yLUVYXmyZHCE91s7p0riRNRVQJcXEu38pXgl0g/MQej3sHC1s7RCS5xuq6qyw2kvggLeyS1DMVu"
            + "MctvLOF2V1l79EUTAYHb1yzQmN3eAyxj/spZoabSrcPzes4xP+o5h9helV7GTc5eimc+SvUoYiGTRUrBzMO9TJD/eVHcbjuu"
            + "JGTaxpZOVRO6EE2P0EQh9hTeitbVKIGM1K6UPE8BVae6aHvZkiyoYCKSgd0PdV+w9G/Z7BZnf6rjpeAzn9x2Sqgq7J2PXcc4";
    
    /**
     * Callers that may run decode, the byte-level encode and decrypt; it is checked against the
     * stack, not against the direct caller only.
     */
    private static final Set<String> allowedClassNameSet = Sets.newHashSet(
            "kd.hr.hbp.bussiness.cert.HRCertManager",
            "kd.hr.hbp.bussiness.cert.HRCertCommonHelper",
            "kd.hr.hbp.bussiness.cert.HRUsedCertNumWarnDataSource",
            "kd.hr.hbp.bussiness.cert.HRBizCertSignHelper",
            "kd.hr.hbp.bussiness.cert.HRCertCalClassLoader"
    );
    
    /**
     * 对字符串进行RSA非对称加密。
     * 这里使用的是RSA/ECB/OAEPWITHSHA-256ANDMGF1PADDING加密算法，密文与盐值异或后再进行base64编码
     *
     * @param data      字符数据
     * @param publicKey 公钥
     * @param salt      盐值
     * @return 加密后的base64字符串，失败时返回null
     */
    static String encode(String data, String publicKey, String salt) {
        // Any failure, such as a malformed key or data longer than one RSA-OAEP block, returns
        // null.
        try {
            final byte[] decoded = Base64.getDecoder().decode(publicKey);
            RSAPublicKey pubKey = (RSAPublicKey) KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(decoded));
            
            Cipher cipher = getRSACipher();
            if (cipher == null) {
                return null;
            }
            
            // Built explicitly so the OAEP digest and MGF1 both use SHA-256. decode builds the
            // same spec, and any mismatch would make decryption fail.
            OAEPParameterSpec oaepParams = new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256,
                    PSource.PSpecified.DEFAULT);
            
            cipher.init(Cipher.ENCRYPT_MODE, pubKey, oaepParams);
            
            byte[] byteData = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
            // The XOR with salt is applied after encryption. decode repeats the same XOR before
            // decrypting, which undoes it because XOR is its own inverse.
            return Base64.getEncoder().encodeToString(process(byteData, salt));
        } catch (Exception e) {
            return null;
        }
    }
    
    private static Cipher getRSACipher() {
        Cipher rsa = null;
        try {
            // Returns null when the provider lacks this transformation; both callers treat that as
            // failure.
            rsa = Cipher.getInstance("RSA/ECB/OAEPWITHSHA-256ANDMGF1PADDING");
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            logger.error("this should never happen", e);
        }
        return rsa;
    }
    
    static String decode(String content, String tenant) {
        HRCertUtils.isAllowedClassName(allowedClassNameSet);
        // Uses the embedded private key, so only data encrypted for its matching public key can be
        // read.
        return decode(content, tenant, HRCertUtils.KEY_PRIVATE);
    }
    
    /**
     * 使用私钥对字符串进行解密，与 encode 对应
     *
     * @param content    待解密的字符串，base64编码
     * @param tenant  租户信息
     * @param privateKey 私钥，base64编码
     * @return 解密后的字符串，失败时返回null
     */
    static String decode(String content, String tenant, String privateKey) {
    
        HRCertUtils.isAllowedClassName(allowedClassNameSet);
    
        try {
            // Steps run in reverse of encode: Base64-decode, undo the tenant XOR, then
            // RSA-decrypt.
            byte[] inputByte = Base64.getDecoder().decode(content.getBytes(StandardCharsets.UTF_8));
            inputByte = process(inputByte, tenant);
            byte[] decoded = Base64.getDecoder().decode(privateKey);
            RSAPrivateKey priKey = (RSAPrivateKey) KeyFactory.getInstance("RSA")
                    .generatePrivate(new PKCS8EncodedKeySpec(decoded));
            
            Cipher cipher = getRSACipher();
            if (cipher == null) {
                return null;
            }
            
            OAEPParameterSpec oaepParams = new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256,
                    PSource.PSpecified.DEFAULT);
            cipher.init(Cipher.DECRYPT_MODE, priKey, oaepParams);
            
            return new String(cipher.doFinal(inputByte));
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * 校验签名
     *
     * @param content 明文
     * @param sign    签名内容
     * @return 签名是否有效
     */
    static boolean checkSign(String content, String sign) {
        // Null or empty inputs return false without touching any key.
        if (null == content || null == sign || "".equals(content) || "".equals(sign)) {
            return false;
        }
        try {
            byte[] decoded = Base64.getDecoder().decode(HRCertUtils.KEY_SIGN_PUBLIC);
            RSAPublicKey pubKey = (RSAPublicKey) KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(decoded));
            byte[] signed = Base64.getDecoder().decode(sign);
            Signature signatureChecker = Signature.getInstance(SIGN_ALGORITHMS);
            signatureChecker.initVerify(pubKey);
            signatureChecker.update(content.getBytes());
            return signatureChecker.verify(signed);
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * Looks in the standard license-group map first, then the V4 map, and finally the LicenseCache
     * record. That last step needs groupId to parse as a long.
     */
    static String getGroupName(String groupId) {
        Map<String, String> licenseGroupMap = LicenseGroupUtil.getLicenseGroup(null);
        Map<String, String> licenseGroupMapV4 = LicenseGroupUtil.getLicenseGroupV4(null);
        String groupName = licenseGroupMap.get(groupId);
        groupName = HRStringUtils.isEmpty(groupName) ? licenseGroupMapV4.get(groupId) : groupName;
        if (HRStringUtils.isEmpty(groupName)) {
            DynamicObject group = LicenseCache.getGroupByID(Long.valueOf(groupId));
            groupName = group.getString("name");
        }
        return groupName;
    }
    
    static String encode4Cache(String data) {
        if (data == null || "".equals(data)) {
            return "";
        }
        // The result is Base64 of IV, ciphertext and tag, the layout decode4Cache expects.
        String encodeString = Base64.getEncoder().encodeToString(encode(data.getBytes(StandardCharsets.UTF_8)));
        return HRStringUtils.isEmpty(encodeString) ? "" : encodeString;
    }

    /**
     * Each char becomes hex with no zero padding. 't' gives "74", but a char below 0x10 such as
     * '\n' gives the single digit "a".
     */
    static String convertStringToHex(String str){
        StringBuilder stringBuilder = new StringBuilder();
        char[] charArray = str.toCharArray();
        for(char chr : charArray){
          String charToHex = Integer.toHexString(chr); //t：74  h：68
          stringBuilder.append(charToHex);
        }
        return stringBuilder.toString();
    }

    static String decode4Cache(String data) {
        if (HRStringUtils.isEmpty(data)) {
            return null;
        }
        // The MIME decoder tolerates line breaks in the stored text. A null from decrypt (wrong
        // key, altered data) makes the method return null.
        byte[] bytes = decrypt(Base64.getMimeDecoder().decode(data));
        String json = null;
        if(bytes != null){
            Charset charset = Charset.forName(StandardCharsets.UTF_8.name());
            ByteBuffer byteBuffer = ByteBuffer.allocate(bytes.length);
            byteBuffer.put(bytes).flip();
            CharBuffer charBuffer = charset.decode(byteBuffer);
            json = new String(charBuffer.array());
            // Overwrites the decrypted bytes once they are converted, so the plaintext does not
            // stay in that array.
            Arrays.fill(bytes, (byte) ' ');
        }
        return json;
    }
    
    private static byte[] encode(byte[] bytes) {

        HRCertUtils.isAllowedClassName(allowedClassNameSet);

        try {
        
            byte[] ivs = new byte[GCM_IV_LENGTH];
            // A fresh random IV on each call means the same input encrypts differently each time.
            new SecureRandom().nextBytes(ivs);
        
            Cipher cipher = Cipher.getInstance(KEY_INSTANCE_TYPE);
            GCMParameterSpec ivSpec = new GCMParameterSpec(GCM_TAG_LENGTH * 8, ivs);
            cipher.init(Cipher.ENCRYPT_MODE, getPrivateKey(), ivSpec);
        
            byte[] ciphertext = cipher.doFinal(bytes);
        
            // Layout is [12-byte IV][ciphertext + 16-byte tag].
            byte[] encrypted = new byte[ivs.length + ciphertext.length];
            System.arraycopy(ivs, 0, encrypted, 0, ivs.length);
            System.arraycopy(ciphertext, 0, encrypted, ivs.length, ciphertext.length);
        
            return encrypted;
        } catch (Exception e) {
            return null;
        }
    }
    
    private static byte[] decrypt(byte[] bytes) {

        HRCertUtils.isAllowedClassName(allowedClassNameSet);

        try {
        
            // Input shorter than IV plus tag fails in doFinal and, like any exception here, comes
            // back as null.
            byte[] ivs = Arrays.copyOfRange(bytes, 0, GCM_IV_LENGTH);
        
            Cipher cipher = Cipher.getInstance(KEY_INSTANCE_TYPE);
            GCMParameterSpec ivSpec = new GCMParameterSpec(GCM_TAG_LENGTH * 8, ivs);
            cipher.init(Cipher.DECRYPT_MODE, getPrivateKey(), ivSpec);
        
            // GCM checks the tag while decrypting. A changed byte anywhere after the IV throws,
            // and the catch turns that into null.
            return cipher.doFinal(bytes, GCM_IV_LENGTH, bytes.length - GCM_IV_LENGTH);
        } catch (Exception e) {
            logger.error("kd.hr.hbp.bussiness.cert.HRCertManager.decrypt error! may be the data is invalid.");
            return null;
        }
    }
    
    private static SecretKeySpec getPrivateKey() {
        byte[] keyStr = Base64.getDecoder().decode(KEY_CERT);
        return new SecretKeySpec(keyStr, KEY_CODE_TYPE);
    }
    
    /**
     * XORs the first tenant-length bytes with the tenant's UTF-8 bytes and copies the rest
     * unchanged. Tenant "ab" (0x61, 0x62) over 0x00, 0x01, 0x02 gives 0x61, 0x63, 0x02. A null or
     * blank tenant returns the same array.
     */
    private static byte[] process(byte[] inputByte, String tenant) {
        if (tenant == null || "".equals(tenant.trim())) {
            return inputByte;
        }
        int dataLength = inputByte.length;
        byte[] result = new byte[dataLength];
        byte[] tenantByte = tenant.getBytes(StandardCharsets.UTF_8);
        for (int idx = 0; idx < dataLength; idx ++) {
            result[idx] = idx < tenantByte.length ? (byte) (inputByte[idx] ^ tenantByte[idx]) : inputByte[idx];
        }
        return result;
    }
    
    static void isAllowedClassName(Set<String> allowedClassNameSet) {
        // The 20-frame window includes getStackTrace and this method itself, so a deep call chain
        // can push an allowed class out of range.
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        boolean isAllowedClass = Arrays.stream(stackTraceElements)
                .limit(20L)
                .anyMatch(stackTraceElement -> allowedClassNameSet.contains(stackTraceElement.getClassName()));
        if (!isAllowedClass) {
            throw new KDBizException("HRLicenseManage error: current call is not allowed.");
        }
    }
    
    /**
     * Null arguments and an empty group set both throw the same "no matching license group" error.
     */
    static String getGroupIdByBizObjID(String bizAppID,String bizObjID){
        if(null ==  bizAppID|| null == bizObjID){
            throw new KDBizException(String.format(ResManager.loadKDString(
                    "当前业务对象（%s）没有匹配的许可分组"
                    , "HRCertUtils_0", "hrmp-hbp-certmanager", new Object[0]), bizObjID));
        }
        Set<Long> groupIdSet = getGroupIdSetByBizObjID(bizAppID,bizObjID);
        logger.info("HRCertUtils.getGroupIdByBizObjID:bizAppID:{},bizObjID:{}",bizAppID,bizObjID);
        if(groupIdSet.size() > 0){
            // Takes the first element of a HashSet, so which group is returned is unspecified when
            // the object belongs to several.
            Long groupId = groupIdSet.iterator().next();
            logger.info("HRCertUtils.getGroupIdByBizObjID,groupIdSet.size:{},bizAppID:{},bizObjID:{},groupId:{}",groupIdSet.size(),bizAppID,bizObjID,groupId);
            return String.valueOf(groupId);
        }else{
            throw new KDBizException(String.format(ResManager.loadKDString(
                    "当前业务对象（%s）没有匹配的许可分组"
                    , "HRCertUtils_0", "hrmp-hbp-certmanager", new Object[0]), bizObjID));
        }
    }
    
    static String getSignData(String data, String salt) throws KDBizException {
        String signData = data + salt;
        try {
            MessageDigest mdTemp = MessageDigest.getInstance("SHA-256");
            mdTemp.update(signData.getBytes(StandardCharsets.UTF_8));
            // Hex of SHA-256(data + salt) through BigInteger, which drops leading zeros. A digest
            // starting 0x0f yields a string starting "f" that is shorter than 64 chars.
            signData = new BigInteger(1, mdTemp.digest()).toString(16);
        } catch (Exception ex) {
            logger.error(ex.getMessage());
            throw new KDBizException("create sign data error:" + ex.getMessage());
        }
        return signData;
    }
    
    static Set<Long> getGroupIdSetByBizObjID(String bizAppID, String bizObjID){
        if(null ==  bizAppID|| null == bizObjID){
            throw new KDBizException(String.format(ResManager.loadKDString(
                    "当前业务对象（%s）没有匹配的许可分组"
                    , "HRCertUtils_0", "hrmp-hbp-certmanager", new Object[0]), bizObjID));
        }
        logger.info("HRCertUtils.getGroupIdSetByBizObjID:bizAppID:{},bizObjID:{}",bizAppID,bizObjID);
        Set<Long> groups = new HashSet<>(16);
        // 在事务外查询许可分组
        try(TXHandle h = TX.notSupported("hrmp_query_licensegroup")){
            try {
                groups.addAll(LicenseCache.getGroups(bizAppID,bizObjID));
            }catch (Exception e){
                // Lookup errors are only logged, leaving the set empty, which getGroupIdByBizObjID
                // then turns into an exception.
                logger.info(e.getMessage());
            }
        }
        return groups;
    }
    
    /**
     * 是否是人力租户，已开通 GROUP_NUMBER_SET 中任一许可分组则认为是人力租户
     * @return 是否是人力租户
     */
    protected static boolean isHRTenant() {
        boolean isHRTenant = false;
        // Stops at the first group number that has a license. With no licensed group, or an empty
        // set, it returns false.
        for(String groupNumber : HRCertConstant.GROUP_NUMBER_SET) {
            if (LicenseServiceHelper.checkGroup(groupNumber).getHasLicense()) {
                isHRTenant = true;
                break;
            }
        }
        return isHRTenant;
    }
}
