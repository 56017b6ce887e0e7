/*
 * Reads administrative-org structure records through the DAO that HRBaseDaoFactory returns for an
 * entity name. Three lookups fetch one structure row for a given admin org id. Each combines an id
 * filter with the data-status and org-enable filters the caller passes in. The fourth method
 * returns a whole collection for a tree view, with the caller's filters and ordering. The methods
 * share no state and can be called in any order.
 */
package kd.hr.hbp.business.servicehelper.org;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;

/**
 * 行政组织树列表服务实现
 *
 */
public class AdminOrgTreeListHelper {

    /**
     * 根据行政组织ID查询对应的部门结构
     *
     * @param orgId 行政组织ID
     * @param entityName 结构实体名
     * @param dataStatusFilter 数据状态过滤条件
     * @param orgEnableFilter 组织启用状态过滤条件
     * @return 部门结构Dynamic对象
     */
    public static DynamicObject getAdminStructByAdminOrgId(Long orgId, String
            entityName, QFilter dataStatusFilter, QFilter orgEnableFilter) {
        // The aliases expose the org id as adminorgid and the org name as name, so readers of the
        // returned row must use these keys. The structure's own structlongnumber, parentorg and
        // isleaf fields keep their names.
        String selectProperties = "adminorg.id adminorgid, adminorg.name name, structlongnumber, "
                + "parentorg, isleaf";
        // queryOne returns a single record. The id filter is passed in one array with the caller's
        // two filters, so a row must satisfy all three.
        return HRBaseDaoFactory.getInstance(entityName).queryOne(selectProperties,
                new QFilter[] {
                        new QFilter("adminorg", "=", orgId),
                        dataStatusFilter,
                        orgEnableFilter
                });
    }

    /**
     * 根据行政组织ID查询对应部门结构的结构长编码
     *
     * @param orgId 行政组织ID
     * @param entityName 结构实体名
     * @param dataStatusFilter 数据状态过滤条件
     * @param orgEnableFilter 组织启用状态过滤条件
     * @return 部门结构Dynamic对象
     */
    public static DynamicObject getAdminStructLongNumberByAdminOrgId(Long orgId, String entityName,
                                                                     QFilter dataStatusFilter, QFilter orgEnableFilter) {
        // Only the long number is selected, so the returned object carries no other org fields.
        String selectProperties = "structlongnumber";
        return HRBaseDaoFactory.getInstance(entityName).queryOne(selectProperties, new QFilter[] {
                new QFilter("adminorg", "=", orgId),
                dataStatusFilter,
                orgEnableFilter
        });
    }

    /**
     * 查询树视图动态集合
     *
     * @param entityName      结构实体名
     * @param commonFilter    QFilter
     * @param orderBys        排序by
     * @return 树视图数据集合
     */
    public static DynamicObjectCollection queryTreeViewDynamicCollection(
            String entityName, QFilter[] commonFilter, String orderBys) {
        // The aliases rename the org fields to id, name and number, and reduce parentorg to its
        // id. These keys match what OrgTreeUtils.buildSearchTreeNodeList reads: id, name,
        // structlongnumber, plus a parent property such as parentorg.
        String selectProperties = "adminorg.id id, adminorg.name name, adminorg.number number, "
                + "parentorg.id parentorg, structlongnumber, isleaf";
        // Both the filters and the ordering come entirely from the caller. orderBys is handed
        // straight to the DAO as its order clause.
        return HRBaseDaoFactory.getInstance(entityName)
                .queryColl(selectProperties, commonFilter, orderBys);
    }

    /**
     * 根据组织ID和通用的过滤器，获取部门结构表的对象
     *
     * @param adminOrgBoId      组织ID
     * @param orgEnableFilter   组织启用状态过滤器
     * @param dataStatusFilter  数据状态过滤器
     * @return 部门结构表的对象
     */
    public static DynamicObject getStructDynByBoIdAndCommonFilter(final Long adminOrgBoId,
                                                                  QFilter orgEnableFilter, QFilter dataStatusFilter) {
        String selectProperties = "structlongnumber";
        // This lookup matches on adminorg.id, whereas the two lookups above match on adminorg
        // directly.
        QFilter boIdFilter = new QFilter("adminorg.id", "=", adminOrgBoId);
        // The entity is fixed here instead of being supplied by the caller. queryOriginalOne is
        // used instead of queryOne.
        return HRBaseDaoFactory.getInstance("haos_adminorgstruct")
                .queryOriginalOne(selectProperties,
                        new QFilter[] { boIdFilter, orgEnableFilter, dataStatusFilter });
    }

}
