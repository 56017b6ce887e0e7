/*
 * Collects descendant org ids under an administrative org or an HR business unit from their tree
 * structure entities. Each public method supplies the structure entity, its org reference field
 * and whether only leaves are wanted. queryEntityTreeNodes first finds the base row's longnumber,
 * then queries the rows whose longnumber extends it.
 */
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 *由于行政组织架构和核算组织架构都是树形结构，因此涉及到对其上下级获取，此处将获取方式统一
 */
public class HREntityTreeNodeServiceHelper {
    private final static String HAOS_ADMINSTRUCT = "haos_adminstruct";

    /**
     * 方法描述：获取行政组织下级机构ID
     */
    public static List<Long> queryAdminOrgChildrenNodes(Object adminOrgId) {
        // The false flag returns every descendant at any depth, not only leaves.
        return queryEntityTreeNodes(adminOrgId, false, HAOS_ADMINSTRUCT, "adminorg");
    }

    /**
     * 方法描述：获取行政组织下级机构叶子节点的ID
     */
    public static List<Long> queryAdminOrgLeafNodes(Object adminOrgId) {
        return queryEntityTreeNodes(adminOrgId, true, HAOS_ADMINSTRUCT, "adminorg");
    }

    /**
     * 方法描述：获取核算组织下级机构ID
     */
    public static List<Long> queryHrbuChildrenNodes(Object hrbuId) {
        return queryEntityTreeNodes(hrbuId, false, "hbss_hrbustruct", "hrbu");
    }

    /**
     * 方法描述：获取核算组织下级机构叶子节点的ID
     */
    public static List<Long> queryHrbuLeafNodes(Object hrbuId) {
        return queryEntityTreeNodes(hrbuId, true, "hbss_hrbustruct", "hrbu");
    }

    /**
     * 方法描述：获取树形结构中各个实体的上下级关系
     */
    private static List<Long> queryEntityTreeNodes(Object baseEntityId, boolean onlyLeafs, String entityName, String baseEntityName) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
        QFilter idFilter = new QFilter(baseEntityName, "=", baseEntityId);
        QFilter[] filters = {idFilter};
        String select = "id," + baseEntityName + ",longnumber";
        // The base row is found by its org reference, not by the structure row id; if none exists
        // the result is an empty list.
        DynamicObject baseEntityObj = serviceHelper.queryOne(select, filters);
        if (baseEntityObj == null) {
            return new ArrayList<>();
        }
        String longNumber = baseEntityObj.getString("longnumber");
        // Matches descendants by prefix: a base longnumber of "A!B" matches "A!B!C" and "A!B!C!D"
        // but not "A!BX", because the '!' separator is part of the pattern.
        QFilter longNumFilter = new QFilter("longnumber", "like", longNumber + '!' + "%");
        // Keeps the base org itself out of the results.
        QFilter noSelfFilter = new QFilter(baseEntityName, "!=", baseEntityId);
        // Only the administrative structure gets the condition that the referenced adminorg is
        // enabled; the HR business unit structure has no such condition.
        if (HAOS_ADMINSTRUCT.equals(entityName)) {
            QFilter enableFilter = new QFilter("adminorg.enable", "=", "1");
            longNumFilter.and(enableFilter);
        }
        if (onlyLeafs) {
            QFilter leafFilter = new QFilter("isleaf", "=", "1");
            filters = new QFilter[]{longNumFilter, noSelfFilter, leafFilter};
        } else {
            filters = new QFilter[]{longNumFilter, noSelfFilter};
        }
        DynamicObject[] baseEntityObjs = serviceHelper.query(select, filters);
        List<Long> baseEntityIds = new ArrayList<>();
        for (DynamicObject obj : baseEntityObjs) {
            // Reads the referenced org's id rather than the structure row id; rows without a
            // reference give 0 and are skipped.
            long entityId = obj.getLong(baseEntityName + ".id");
            if (entityId != 0) {
                baseEntityIds.add(entityId);
            }
        }
        return baseEntityIds;
    }
}
