/*
 * Answers certificate-group queries for the tsirm application: how many members a group has, a
 * page of its members, and a license refresh. The group's tsirm_certdetail rows give pids. These
 * are matched to current-version hrpi_person rows, which are copied into hbss_certmember objects
 * with a running sequence number. Counting either counts detail rows or, when filters are
 * supplied, counts matched persons. The refresh calls HRCertCommonHelper.verifyCertCount first and
 * invokes ITSIRMLicenseService.updateCertDetail only when the check is neither null nor FORBIDDEN.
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

public class HRTSCCertCalculator implements IHRCertCalculator {


    /**
     * 变更凭证
     */
    private static final String KEY_CERT_ENTITY = "tsirm_certdetail";

    /**
     * 凭证分组成员实体
     */
    private static final String KEY_ENTITY_CERTGROUPMEMBER = "hbss_certmember";

    /**
     * Member-row field receiving each row's running number, starting after the requested start
     * offset.
     */
    private static final String KEY_SEQNUMBER = "seqnumber";

    @Override
    public int calculateUsedCertCount(String apiKey) {
        // The factory method isAllowedClassName runs before counting, and any value it returns is
        // ignored. The count uses apiKey as the group id and no filters, which selects the
        // detail-row branch.
        HRCertCalculatorFactory.isAllowedClassName();
        return getRealCount(apiKey, null);
    }

    @Override
    public DynamicObjectCollection getData(String certGroup, List<QFilter> qFilters, int start, int limit) {
        // Returned only when persons were loaded; both early exits build their own empty
        // hbss_certmember-typed collection.
        DynamicObjectCollection dyoc = new DynamicObjectCollection();
        QFilter groupFilter = QFilter.of("groupid=?",certGroup);
        DynamicObject[] objects = BusinessDataServiceHelper.load(KEY_CERT_ENTITY, "pid", new QFilter[]{groupFilter});
        if (ArrayUtils.isEmpty(objects)){
            return new DynamicObjectCollection(new DynamicObjectType(KEY_ENTITY_CERTGROUPMEMBER),null);
        }
        // Using a set means a pid occurring in several detail rows appears once in the in-filter.
        Set<Long> pidSet = Arrays.stream(objects).map(row -> row.getLong("pid")).collect(Collectors.toSet());
        // The person conditions are appended directly to qFilters, which must therefore be
        // non-null and mutable, and which keeps these entries after the call.
        qFilters.add(new QFilter("personindexid","in",pidSet));
        qFilters.add(new QFilter("iscurrentversion","=","1"));
        // start/limit becomes the page index after integer truncation, so limit must be non-zero.
        // For example, start 10 with limit 5 asks for page index 2 of size 5.
        DynamicObject[] personObjs = BusinessDataServiceHelper.load("hrpi_person", "name,number", qFilters.toArray(new QFilter[qFilters.size()]),"", start/limit, limit);
        if (ArrayUtils.isEmpty(personObjs)){
            return new DynamicObjectCollection(new DynamicObjectType(KEY_ENTITY_CERTGROUPMEMBER),null);
        }
        // The first row gets start+1; with start 10, rows are numbered 11 to 15.
        AtomicInteger idx = new AtomicInteger(start);
        Arrays.stream(personObjs).forEach(row->{
            DynamicObject dObject = BusinessDataServiceHelper.newDynamicObject(KEY_ENTITY_CERTGROUPMEMBER);
            dObject.set("name",row.getString("name"));
            dObject.set("number",row.getString("number"));
            dObject.set(KEY_SEQNUMBER, idx.incrementAndGet());
            dyoc.add(dObject);
        });
        return dyoc;
    }



    @Override
    public int getRealCount(String certGroup, List<QFilter> qFilters) {
        QFilter groupFilter = QFilter.of("groupid=?", certGroup);
        // When filters are given, matched current-version persons are counted with those filters
        // applied. When the filters are null or empty, the group's detail rows are counted.
        if (qFilters != null && qFilters.size() > 0) {
            DynamicObject[] objects = BusinessDataServiceHelper.load(KEY_CERT_ENTITY, "pid", new QFilter[]{groupFilter});
            if (ArrayUtils.isEmpty(objects)) {
                // No detail rows for the group gives a count of 0 without a person query.
                return 0;
            }
            Set<Long> pidSet = Arrays.stream(objects).map(row -> row.getLong("pid")).collect(Collectors.toSet());
            List<QFilter> filters = new ArrayList<>();
            filters.add(new QFilter("personindexid", "in", pidSet));
            filters.add(new QFilter("iscurrentversion", "=", "1"));
            // Building a separate list keeps the caller's filters unchanged, unlike getData.
            filters.addAll(qFilters);
            return ORM.create().count("BusinessDataServiceHelper_count", "hrpi_person", filters.toArray(new QFilter[filters.size()]));
        } else {
            // Each detail row of the group counts once, so a pid that repeats across rows is
            // counted again.
            return ORM.create().count("BusinessDataServiceHelper_count", KEY_CERT_ENTITY, new QFilter[]{groupFilter});
        }
    }


    @Override
    public Map <String, Object> updateBizAssignData(String groupId) {
        Map<String, String> map = HRCertCommonHelper.verifyCertCount(groupId);
        Map <String, Object> resultMap = Maps.newHashMapWithExpectedSize(4);
        // A null map or FORBIDDEN infoType returns exeFlag false, and updateCertDetail is not
        // called.
        if (null == map ||  HRCertPromptInfoTypeEnum.FORBIDDEN.getName().equals(map.get("infoType"))) {
            resultMap.put("exeFlag", false);
            resultMap.put("msg", "verifyCertCount return FORBIDDEN");
            return resultMap;
        }
        // The success flags are set before the remote call. If that call throws, the exception
        // propagates and the map is not returned.
        resultMap.put("exeFlag", true);
        resultMap.put("msg", "excute tsrbd licenseService");
        // Targets updateCertDetail via the tsc, tsirm and ITSIRMLicenseService identifiers,
        // passing the group id alone; the call's result is not kept.
        HRMServiceHelper.invokeBizService("tsc", "tsirm", "ITSIRMLicenseService", "updateCertDetail",
                new Object[]{groupId});
        return resultMap;
    }
}
