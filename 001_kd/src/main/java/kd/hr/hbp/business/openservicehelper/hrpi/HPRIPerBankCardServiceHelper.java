/*
 * Forwards personnel bank card delete, add and modify requests unchanged to the
 * IHRPIPerBankCardService business service under hrmp/hrpi through DispatchServiceHelper, and
 * returns that service's boolean outcome.
 */
package kd.hr.hbp.business.openservicehelper.hrpi;

import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.sdk.annotation.SdkService;

/**
 * @Description 人员银行卡服务
 */
@ExcludeFromJacocoGeneratedReport
@SdkService(name="人员银行卡服务")
public class HPRIPerBankCardServiceHelper {


    /**
     * 删除人员银行卡
     * @param isHasRight 是否有删除权限
     * @param mapList 当前人员删除人员映射集合
     */
    public static boolean deletePerBankCard(Boolean isHasRight,List<Map<String, Object>> mapList){
        // Casting to primitive boolean unboxes the result, so the service must return a non-null
        // Boolean or NullPointerException is thrown here. isHasRight is boxed and is passed
        // through even when null.
        return (boolean)DispatchServiceHelper.invokeBizService(
                "hrmp","hrpi","IHRPIPerBankCardService","deletePerBankCard",new Object[]{isHasRight,mapList});

    }
    /**
     * 人员银行卡添加
     * @param mapList 当前人员 与新增人员映射集合
     */
    public static boolean addPerBankCard(List<Map<String, Object>> mapList){
        // The list goes in a one-element Object array, so the whole list is the remote method's
        // single parameter.
        return (boolean)DispatchServiceHelper.invokeBizService(
                "hrmp","hrpi","IHRPIPerBankCardService","addPerBankCard",new Object[]{mapList});
    }
    /**
     * 人员银行卡修改
     * @param mapList 当前人员 与新人员映射集合
     */
    public static boolean modifyPerBankCard(List<Map<String, Object>> mapList){
        return (boolean)DispatchServiceHelper.invokeBizService(
                "hrmp","hrpi","IHRPIPerBankCardService","modifyPerBankCard",new Object[]{mapList});
    }
    /**
     * 人员银行卡添加（addPerBankCardNoPer服务）
     *
     * @param mapList
     */
    public static boolean addPerBankCardNoPer(List<Map<String, Object>> mapList) {
        // Same contract as addPerBankCard, but it calls the separate addPerBankCardNoPer remote
        // method.
        return (boolean)DispatchServiceHelper.invokeBizService(
                "hrmp","hrpi","IHRPIPerBankCardService","addPerBankCardNoPer",new Object[]{mapList});
    }



}
