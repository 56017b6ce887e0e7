/*
 * Counts and lists certificate users from a single detail entity, hcdm_certdetail, whose rows link
 * a group id to person ids. When no filter is given, getRealCount counts the group's detail rows
 * directly. Otherwise it counts current-version person records whose index id is among those
 * person ids and that match the filters. calculateUsedCertCount checks the stack whitelist and
 * then takes the unfiltered path. getData builds one page of member rows from the same person ids,
 * and updateBizAssignData verifies the certificate count before asking the hcdm service to update
 * the certificate detail.
 */
package kd.hr.hbp.bussiness.cert.biz;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.bussiness.cert.HRCertCommonHelper;
import kd.hr.hbp.bussiness.cert.HRCertPromptInfoTypeEnum;

public class HRHCDMCertCalculator implements IHRCertCalculator {

    private static final String KEY_ENTITY_CERTGROUPMEMBER = "hbss_certmember";
    private static final String KEY_SEQNUMBER = "seqnumber";
    private static final String KEY_CERT_ENTITY = "hcdm_certdetail";

    /**
     * 获取非分配型证书总使用数
     * @param groupId 分组id
     * @return 返回非分配型证书总使用数
     */
    @Override
    public int calculateUsedCertCount(String groupId) {
        // 校验调用栈是否在白名单内
        HRCertCalculatorFactory.isAllowedClassName();
        return getRealCount(groupId, null);
    }

    /**
     * 获取非分配型证书使用数据
     * @param groupId 分组id
     * @param qFilters 过滤条件
     * @param start 开始行
     * @param limit 每页行数
     * @return 返回非分配型证书使用数据
     */
    @Override
    public DynamicObjectCollection getData(String groupId, List<QFilter> qFilters, int start, int limit) {
        DynamicObjectCollection dyoc = new DynamicObjectCollection();
        QFilter groupFilter = QFilter.of("groupid=?", new Object[]{groupId});
        // No group mapping is checked here: any groupId is queried against the one detail entity,
        // and a group with no rows gives an empty collection.
        DynamicObject[] objects = BusinessDataServiceHelper.load(KEY_CERT_ENTITY, "pid", new QFilter[]{groupFilter});
        if (ArrayUtils.isEmpty(objects)) {
            return new DynamicObjectCollection(new DynamicObjectType(KEY_ENTITY_CERTGROUPMEMBER), null);
        }

        // The set removes duplicate person ids before they become an in filter.
        Set<Long> pidSet = Arrays.stream(objects).map(row -> row.getLong("pid")).collect(Collectors.toSet());
        // These filters are added to the caller's list, so the list must be mutable and is changed
        // after the call.
        qFilters.add(new QFilter("personindexid", "in", pidSet));
        qFilters.add(new QFilter("iscurrentversion", "=", "1"));//档案
        // The page index is start / limit, so limit must be non-zero; start 30 with limit 10 loads
        // page 3, and the rows are then numbered from 31 up to at most 40.
        DynamicObject[] personObjs = BusinessDataServiceHelper.load("hrpi_person", "name,number", qFilters.toArray(new QFilter[qFilters.size()]), "", start / limit, limit);
        if (ArrayUtils.isEmpty(personObjs)) {
            return new DynamicObjectCollection(new DynamicObjectType(KEY_ENTITY_CERTGROUPMEMBER), null);
        }
        AtomicInteger idx = new AtomicInteger(start);
        Arrays.stream(personObjs).forEach(row -> {
            DynamicObject dObject = BusinessDataServiceHelper.newDynamicObject(KEY_ENTITY_CERTGROUPMEMBER);
            dObject.set("name", row.getString("name"));
            dObject.set("number", row.getString("number"));
            dObject.set(KEY_SEQNUMBER, idx.incrementAndGet());
            dyoc.add(dObject);
        });
        return dyoc;
    }

    /**
     * 获取总使用数
     *
     * @param qFilters 过滤条件
     * @return 返回总使用数
     */
    @Override
    public int getRealCount(String groupId, List<QFilter> qFilters) {
        QFilter groupFilter = QFilter.of("groupid=?", new Object[]{groupId});
        // 如果filter为空，更新使用数时直接查询分组表中的总数
        if (qFilters != null && qFilters.size() > 0) {
            DynamicObject[] objects = BusinessDataServiceHelper.load(KEY_CERT_ENTITY, "pid", new QFilter[]{groupFilter});
            if (ArrayUtils.isEmpty(objects)) {
                return 0;
            }
            Set<Long> pidSet = Arrays.stream(objects).map(row -> row.getLong("pid")).collect(Collectors.toSet());
            // A fresh list keeps the caller's qFilters unchanged, unlike getData.
            List<QFilter> filters = new ArrayList<>();
            filters.add(new QFilter("personindexid", "in", pidSet));
            filters.add(new QFilter("iscurrentversion", "=", "1"));//档案
            filters.addAll(qFilters);
            return ORM.create().count("BusinessDataServiceHelper_count", "hrpi_person", filters.toArray(new QFilter[filters.size()]));
        }
        // Without filters this counts the group's detail rows, not distinct persons.
        return ORM.create().count("BusinessDataServiceHelper_count", KEY_CERT_ENTITY, new QFilter[]{groupFilter});
    }

    /**
     * 回写前的检验&更改产品标示
     * @param groupId 分组id
     * @return 回写授权中心入参异常信息
     */
    @Override
    public Map<String, Object> updateBizAssignData(String groupId){
        Map<String, String> map = HRCertCommonHelper.verifyCertCount(groupId);
        Map<String, Object> resultMap = Maps.newHashMapWithExpectedSize(4);
        // A null result from verifyCertCount is treated the same as FORBIDDEN, so no service call
        // happens.
        if (null == map || HRCertPromptInfoTypeEnum.FORBIDDEN.getName().equals(map.get("infoType"))) {
            resultMap.put("exeFlag", false);
            resultMap.put("msg", "verifyCertCount return FORBIDDEN");
            return resultMap;
        } else {
            resultMap.put("exeFlag", true);
            resultMap.put("msg", "excute hcdm licenseService");
            // Every group that passes the check calls the same hcdm updateCertDetail service with
            // its own group id.
            HRMServiceHelper.invokeBizService("swc","hcdm", "IAdjFileInfoService", "updateCertDetail", new Object[] {groupId});
            return resultMap;
        }
    }
}
