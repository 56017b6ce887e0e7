/*
 * Produces signatures for strings through HRCertUtils.getSignData, either for one data/salt pair
 * or for two parallel arrays signed pair by pair. Both entry points hand a fixed set of class
 * names to HRCertUtils.isAllowedClassName before any signing happens.
 */
package kd.hr.hbp.bussiness.cert;

import com.google.common.collect.Sets;

import java.util.Set;

import kd.bos.exception.KDBizException;

public final class HRBizCertSignHelper {

    /**
     * Fully qualified class names passed to HRCertUtils.isAllowedClassName by both methods; the
     * set is built once and shared.
     */
    private static final Set<String> allowedClassNameSet = Sets.newHashSet(
        "kd.hr.hpfs.business.service.cert.HRLicenseRecordManager",
        "kd.hr.hpfs.business.service.cert.HPLicenseCertTask",
        "kd.swc.hsbp.business.servicehelper.SWCCertCommonHelper",
        "kd.sit.sitbp.business.servicehelper.SITCertCommonHelper",
        "kd.wtc.wtbs.business.license.WTCCertCommonHelper",
        "kd.tdc.tdcs.bussiness.license.TDCSCertCommonHelper",
        "kd.tsc.tsirm.business.license.TSIRMCertCommonHelper",
        "kd.opmc.pbs.business.license.PBSCertCommonHelper",
        "kd.sihc.soebs.business.domain.cert.impl.SIHCCertDomainServiceImpl",
        "kd.hr.hbp.unittest.business.cert.HRCertCommonHelperTest");

    /**
     * 获取数据签名
     *
     * @param data 需要签名的原始数据
     * @param salt 随机数，用于加密数据生成签名数据
     * @return 签名结果
     */
    public static String getSignData(String data, String salt) throws KDBizException {
        // Runs before signing, so anything this check throws ends the call before
        // HRCertUtils.getSignData is reached.
        HRCertUtils.isAllowedClassName(allowedClassNameSet);
        return HRCertUtils.getSignData(data, salt);
    }

    /**
     * 获取数据签名
     *
     * @param datas 需要签名的原始数据
     * @param salts 随机数，用于加密数据生成签名数据
     * @return 签名结果
     */
    public static String[] getSignData(String[] datas, String[] salts) throws KDBizException {
        HRCertUtils.isAllowedClassName(allowedClassNameSet);
        // Null arrays or unequal lengths raise KDBizException; two empty arrays pass and give an
        // empty result.
        if (datas == null || salts == null) {
            throw new KDBizException("the input datas or salts is null");
        } else if (datas.length != salts.length) {
            throw new KDBizException("the length of the datas and the salts are not equal.");
        }
        String[] results = new String[datas.length];
        // Index i of the result is the signature of datas[i] with salts[i], so two-element inputs
        // give two signatures in the same order.
        for (int idx = 0; idx < datas.length; idx++) {
            results[idx] = HRCertUtils.getSignData(datas[idx], salts[idx]);
        }
        return results;
    }
}
