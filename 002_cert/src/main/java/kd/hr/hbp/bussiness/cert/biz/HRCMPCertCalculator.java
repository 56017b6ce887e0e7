/*
 * Counts and lists the people holding certificates in groups "518" and "519", each mapped to its
 * own detail entity whose rows link a group id to person ids. calculateUsedCertCount first checks
 * the call stack against the factory whitelist and then calls getRealCount with no filter, which
 * counts the group's detail rows directly. With filters, getRealCount instead counts
 * current-version person records whose index id is among those detail rows' person ids. getData
 * follows the same person-id path to build one page of member rows. updateBizAssignData checks the
 * certificate count before asking the owning service to refresh its detail data.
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

final class HRCMPCertCalculator implements IHRCertCalculator {

    public static final String PAYROLL_CERTENTITY = "hsbs_certdetail";
    public static final String SITBS_CERTENTITY = "sitbs_certdetail";
    private static final String KEY_ENTITYNAME_CERRGROUPMEMBER = "hbss_certmember";
    private static final String KEY_SEQNUMBER = "seqnumber";

    /**
     * 获取非分配型证书总使用数
     *
     * @param groupId 分组id
     * @return 返回非分配型证书总使用数
     */
    @Override
    public int calculateUsedCertCount(String groupId) {
        // Throws unless one of the whitelisted manager classes appears in the innermost stack
        // frames, so this count is reachable only through those classes.
        HRCertCalculatorFactory.isAllowedClassName();
        return getRealCount(groupId, null);
    }

    /**
     * @param groupId 分组id
     * @param qFilters 过滤条件
     * @param start 开始行
     * @param limit 每页行数
     * @return 返回非分配型证书使用数据
     */
    @Override
    public DynamicObjectCollection getData(String groupId, List<QFilter> qFilters, int start, int limit) {
        DynamicObjectCollection doc = new DynamicObjectCollection();
        String certEntity = null;
        // Only "518" and "519" have a detail entity; any other group id leaves certEntity null and
        // returns an empty member collection.
        switch (groupId) {
            case "518":
                certEntity = PAYROLL_CERTENTITY;
                break;
            case "519":
                certEntity = SITBS_CERTENTITY;
                break;
            default:
                break;
        }
        if (certEntity == null) {
            return new DynamicObjectCollection(new DynamicObjectType(KEY_ENTITYNAME_CERRGROUPMEMBER), null);
        }
        QFilter groupFilter = QFilter.of("groupid=?", new Object[] {groupId});
        // Only the pid field of each detail row in the group is loaded, because the person ids are
        // all that is needed to select person records.
        DynamicObject[] objects = BusinessDataServiceHelper.load(certEntity, "pid", new QFilter[] {groupFilter});
        if (ArrayUtils.isEmpty(objects)) {
            return new DynamicObjectCollection(new DynamicObjectType(KEY_ENTITYNAME_CERRGROUPMEMBER), null);
        }

        // Collecting into a set drops duplicate person ids, so a person with several detail rows
        // is listed once.
        Set<Long> pidSet = Arrays.stream(objects).map(o -> {
            return o.getLong("pid");
        }).collect(Collectors.toSet());
        // Both filters are appended to the caller's list, so the list passed in must be mutable
        // and holds these extra filters after the call.
        qFilters.add(new QFilter("personindexid", "in", pidSet));
        qFilters.add(new QFilter("iscurrentversion", "=", "1"));// 档案
        // The page index is start / limit, so limit must not be zero; for example start 20 and
        // limit 10 load page 2 of at most 10 people, with no sort order given.
        DynamicObject[] personObjs = BusinessDataServiceHelper.load("hrpi_person", "name,number", qFilters.toArray(new QFilter[0]), "", start / limit, limit);
        if (ArrayUtils.isEmpty(personObjs))
            return new DynamicObjectCollection(new DynamicObjectType(KEY_ENTITYNAME_CERRGROUPMEMBER), null);
        // Sequence numbers continue from start: with start 20 the rows are numbered 21, 22 and so
        // on.
        AtomicInteger idx = new AtomicInteger(start);
        Arrays.stream(personObjs).forEach(o -> {
            DynamicObject dObject = BusinessDataServiceHelper.newDynamicObject(KEY_ENTITYNAME_CERRGROUPMEMBER);
            dObject.set("name", o.getString("name"));
            dObject.set("number", o.getString("number"));
            dObject.set(KEY_SEQNUMBER, idx.incrementAndGet());
            doc.add(dObject);
        });
        return doc;
    }

    /**
     * @param groupId 分组id
     * @param filter 过滤条件
     * @return 返回非分配型证书使用数
     */
    @Override
    public int getRealCount(String groupId, List<QFilter> filter) {
        // Same group-to-entity mapping as getData; an unknown group counts as zero.
        String certEntity = null;
        switch (groupId) {
            case "518":
                certEntity = PAYROLL_CERTENTITY;
                break;
            case "519":
                certEntity = SITBS_CERTENTITY;
                break;
            default:
                break;
        }
        if (certEntity == null) {
            return 0;
        }
        QFilter groupFilter = QFilter.of("groupid=?", new Object[] {groupId});
        // 如果filter为空，更新使用数时直接查询分组表中的总数
        if (filter != null && filter.size() > 0) {
            DynamicObject[] objects = BusinessDataServiceHelper.load(certEntity, "pid", new QFilter[] {groupFilter});
            if (ArrayUtils.isEmpty(objects)) {
                return 0;
            }
            Set<Long> pidSet = Arrays.stream(objects).map(o -> {
                return o.getLong("pid");
            }).collect(Collectors.toSet());
            // A new list is built here, so unlike getData this method leaves the caller's filter
            // list unchanged.
            List<QFilter> filters = new ArrayList<>();
            filters.add(new QFilter("personindexid", "in", pidSet));
            filters.add(new QFilter("iscurrentversion", "=", "1"));// 档案
            filters.addAll(filter);
            // This path counts distinct current-version people matching the caller's conditions.
            return ORM.create().count("BusinessDataServiceHelper_count", "hrpi_person", filters.toArray(new QFilter[0]));
        }
        // Without filters the result is the number of detail rows in the group, one per row rather
        // than per distinct person.
        return ORM.create().count("BusinessDataServiceHelper_count", certEntity, new QFilter[] {groupFilter});

    }

    /**
     * 回写前的检验&更改产品标示
     * @param groupId 分组id
     * @return 参数异常标志 msg
     */
    @Override
    public Map<String, Object> updateBizAssignData(String groupId){
        Map<String, String> map = HRCertCommonHelper.verifyCertCount(groupId);
        Map<String, Object> resultMap = Maps.newHashMapWithExpectedSize(4);
        // A null result from verifyCertCount, or an infoType of FORBIDDEN, returns exeFlag false
        // without calling any service.
        if (null != map && !HRCertPromptInfoTypeEnum.FORBIDDEN.getName().equals(map.get("infoType"))) {
            resultMap.put("exeFlag", true);
            resultMap.put("msg", "excute licenseService");
            String certEntity = null;
            // Group "518" is refreshed through the hsbs service and "519" through the sitbs
            // service; any other group still returns exeFlag true with no call made.
            switch (groupId) {
                case "518":
                    HRMServiceHelper.invokeBizService("swc", "hsbs", "IHSBSService", "updateCertDetail", new Object[] {groupId});
                    break;
                case "519":
                    HRMServiceHelper.invokeBizService("sit", "sitbs", "ISITBSService", "updateCertDetail", new Object[] {groupId});
                    break;
                default:
                    break;
            }
            return resultMap;
        } else {
            resultMap.put("exeFlag", false);
            resultMap.put("msg", "verifyCertCount return FORBIDDEN");
            return resultMap;
        }
    }

}
