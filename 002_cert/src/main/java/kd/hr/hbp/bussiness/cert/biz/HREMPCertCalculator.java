/*
 * Counts and lists employees for the core HR certificate group from the hrpi_empposorgrel entity,
 * using seven fixed status conditions built by getFilters. calculateUsedCertCount checks the stack
 * whitelist and counts with only those fixed conditions. getRealCount adds the caller's
 * conditions, rewritten as full-text matches on person fields. getData loads one page of relations
 * and copies each linked person's name and number into member rows. updateBizAssignData verifies
 * the certificate count and, unless it is forbidden, calls the hpfs license service to update the
 * license sign.
 */
package kd.hr.hbp.bussiness.cert.biz;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.bussiness.cert.HRCertCommonHelper;
import kd.hr.hbp.bussiness.cert.HRCertPromptInfoTypeEnum;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRObjectUtils;

/**
 * 员工人数处理逻辑
 */
final class HREMPCertCalculator implements IHRCertCalculator {

    private static final String ENTITYNAME = "hrpi_empposorgrel";
    private static final String KEY_ENTITYNAME_CERRGROUPMEMBER = "hbss_certmember";
    private static final HRBaseServiceHelper SERVICE_HELPER = new HRBaseServiceHelper(ENTITYNAME);
    private static final String KEY_PERSON_PREFIX = "person.";
    private static final String KEY_SEQNUMBER = "seqnumber";

    /**
     * 获取corehr核心人力云员工数量
     *
     * @param groupId 分组id
     * @return 返回corehr总使用数
     */
    @Override
    public int calculateUsedCertCount(String groupId) {
        // 校验调用栈是否在白名单内
        HRCertCalculatorFactory.isAllowedClassName();
        // groupId plays no part in the count here or in getRealCount and getData; every group gets
        // the same result.
        return SERVICE_HELPER.count(ENTITYNAME, getFilters());
    }

    /**
     * 获取corehr核心人力云员工详情
     * @param groupId 分组id
     * @param filter 过滤条件
     * @param start 开始行
     * @param limit 每页行数
     * @return 返回corehr人员信息
     */
    @Override
    public DynamicObjectCollection getData(String groupId, List<QFilter> filter, int start, int limit) {
        DynamicObjectCollection doc = new DynamicObjectCollection();
        // Results are ordered by number and paged with start / limit as the page index, so limit
        // must be non-zero; for example start 0 and limit 50 load page 0.
        DynamicObject[] primaryPersonArray = BusinessDataServiceHelper.load(ENTITYNAME, "person", getFilters(filter), "number", start / limit, limit);
        if (HRArrayUtils.isEmpty(primaryPersonArray))
            return new DynamicObjectCollection(new DynamicObjectType(KEY_ENTITYNAME_CERRGROUPMEMBER), null);
        AtomicInteger idx = new AtomicInteger(start);
        Arrays.stream(primaryPersonArray).forEach(emporgRel -> {
            DynamicObject personDy = emporgRel.getDynamicObject("person");
            // Relations with no linked person are skipped, so a page can hold fewer rows than
            // limit, and sequence numbers stay consecutive among the rows kept.
            if (!HRObjectUtils.isEmpty(personDy)) {
                DynamicObject dObject = BusinessDataServiceHelper.newDynamicObject(KEY_ENTITYNAME_CERRGROUPMEMBER);
                dObject.set("name", personDy.getString("name"));
                dObject.set("number", personDy.getString("number"));
                dObject.set(KEY_SEQNUMBER, idx.incrementAndGet());
                doc.add(dObject);
            }
        });
        return doc;
    }

    /**
     * @param filter 过滤条件
     * @return 返回corehr员工总数
     */
    @Override
    public int getRealCount(String groupId, List<QFilter> filter) {
        // The caller's conditions are merged into the fixed conditions by getFilters.
        return SERVICE_HELPER.count(ENTITYNAME, getFilters(filter));
    }

    private QFilter[] getFilters() {
        return getFilters(null);
    }

    /**
     * Builds the seven fixed conditions and appends one full-text filter per custom condition; a
     * null or empty custFilters yields only the fixed conditions.
     */
    private QFilter[] getFilters(List<QFilter> custFilters) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("iscurrentversion", "=", "1"));// 当前版本
        filters.add(new QFilter("businessstatus", "=", "1"));
        filters.add(new QFilter("isprimary", "=", "1"));// 主任职
        filters.add(new QFilter("initstatus", "=", "2"));
        filters.add(new QFilter("postype.postcategory", "=", 1010L));
        filters.add(new QFilter("employee.laborrelstatus.labrelstatusprd", "in", 1010L));
        filters.add(new QFilter("datastatus", "=", "1"));
        if (null != custFilters && !custFilters.isEmpty()) {
            // 自定义条件的字段加上人员前缀后按全文检索匹配
            custFilters.forEach(qft -> {
                // Each field listed in the condition's value gets the person prefix, so a value of
                // name,number becomes person.name,person.number, while the condition's own
                // property stays the left side of the new filter.
                String value = KEY_PERSON_PREFIX + qft.getValue();
                value = value.replace(",", ",".concat(KEY_PERSON_PREFIX));
                filters.add(new QFilter(qft.getProperty(), "ftlike", value));
            });
        }
        return filters.toArray(new QFilter[0]);
    }

    /**
     * 回写前的检验&更改产品标示
     * @param groupId 分组id
     * @return 参数异常标志
     */
    @Override
    public Map<String, Object> updateBizAssignData(String groupId){
        Map<String, String> map = HRCertCommonHelper.verifyCertCount(groupId);
        Map<String, Object> resultMap = Maps.newHashMapWithExpectedSize(4);
        // A FORBIDDEN infoType returns exeFlag false without calling the service; any other result
        // updates the hpfs license sign for the group.
        if (HRCertPromptInfoTypeEnum.FORBIDDEN.getName().equals(map.get("infoType"))) {
            resultMap.put("exeFlag", false);
            resultMap.put("msg", "verifyCertCount return FORBIDDEN");
        } else {
            resultMap.put("exeFlag", true);
            resultMap.put("msg", "excute corehr licenseService");
            HRMServiceHelper.invokeHRService("hpfs", "IHPFSLicenseService","updateLicenseSign", new Object[]{groupId});
        }
        return resultMap;
    }

}
