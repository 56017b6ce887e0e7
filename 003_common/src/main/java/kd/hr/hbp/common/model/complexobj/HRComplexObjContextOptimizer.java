/*
 * Prunes a context's join relations down to those the query actually needs, changing the context
 * in place; virtual-entity contexts are left alone. It first collects the aliases of every join
 * relation that has a long number and a non-null alias. It then scans top-level and nested filter
 * properties, returned field aliases and sort field aliases for the form "alias.prop" whose prefix
 * is one of those join aliases, and maps each hit to its entity alias. Inner-join relations are
 * always kept. When fewer aliases are used than there are relations, the list is rebuilt from the
 * used relations plus every relation whose long number is a "!"-separated prefix of a used one,
 * one relation per long number.
 */
package kd.hr.hbp.common.model.complexobj;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 复杂对象上下文信息优化器
 */
public class HRComplexObjContextOptimizer {

    /**
     * The field-info and join-relation lists must already be set, because both are read without
     * null checks. If the used-alias count is not below the relation count, the list is kept as it
     * is. For example, 3 relations with only {a} used gives 1 < 3, so the list is rebuilt.
     */
    public static void optimize(HRComplexObjContext complexObjContext) {
        if (complexObjContext.getVirtualEntity()) {
            return;
        }

        Set<String> queryUsedEntityAliasSet = getQueryUsedEntityAliasSet(complexObjContext);

        if (queryUsedEntityAliasSet.size() < complexObjContext.getJoinRelationList().size()) {
            List<HRComplexObjJoinRelation> queryUsedJoinRelationList = getQueryUsedJoinRelationList(complexObjContext, queryUsedEntityAliasSet);
            complexObjContext.setJoinRelationList(queryUsedJoinRelationList);
        }
    }

    /**
     * 根据复杂对象上下文, 获取复杂对象上下文中的所有关联影子表的实体别名
     *
     * @param complexObjContext 复杂对象上下文
     * @return 实体别名集合
     */
    public static Set<String> getJoinEntityAliasSet(HRComplexObjContext complexObjContext) {
        Set<String> entityAliasSet = Sets.newHashSetWithExpectedSize(16);
        List<HRComplexObjJoinRelation> srcJoinRelationList = complexObjContext.getJoinRelationList();
        for (HRComplexObjJoinRelation joinRelation : srcJoinRelationList) {
            // Relations with an empty long number or a null alias are skipped, so they can never
            // match a property prefix.
            if (HRStringUtils.isEmpty(joinRelation.getRelEntityLongNumber()) || !Objects.nonNull(joinRelation.getRelEntityAlias())) {
                continue;
            }

            entityAliasSet.add(joinRelation.getRelEntityAlias());
        }

        return entityAliasSet;
    }

    /**
     * 根据复杂对象上下文的过滤条件、返回字段、排序字段, 获取实际使用数据的关联影子表的实体别名
     *
     * @param complexObjContext 复杂对象上下文对象
     * @return 实际使用的关联影子表实体别名集合
     */
    private static Set<String> getQueryUsedEntityAliasSet(HRComplexObjContext complexObjContext) {
        Set<String> joinEntityAliasSet = getJoinEntityAliasSet(complexObjContext);

        // 过滤条件中使用了的存在关联关系的影子实体属性别名集合
        Set<String> queryUsedEntityPropAliasSet = Sets.newHashSetWithExpectedSize(16);

        // The lazy getter means this is never null.
        List<QFilter> qFilterList = complexObjContext.getQfilterList();

        for (QFilter qFilter : qFilterList) {
            String propAlias = qFilter.getProperty();

            // 过滤固定的常数条件, 没有实际使用字段
            if (propAlias.equals("1")) {
                continue;
            }

            // The top-level property of a filter is added when it belongs to a join entity, and the
            // nested filters are then walked.
            if (Objects.nonNull(getJoinEntityPropEntityAlias(propAlias, joinEntityAliasSet))) {
                queryUsedEntityPropAliasSet.add(propAlias);
            }
            getFilterEntitySet(queryUsedEntityPropAliasSet, qFilter, joinEntityAliasSet);
        }

        // 返回字段中使用了的存在关联关系的影子实体属性别名集合
        List<HRComplexObjFieldInfo> complexObjFieldInfoList = complexObjContext.getComplexObjFieldInfoList();

        // Each field alias must be non-null, because the prefix check calls indexOf on it.
        complexObjFieldInfoList.stream()
                .filter(objFieldInfo -> Objects.nonNull(getJoinEntityPropEntityAlias(objFieldInfo.getAlias(), joinEntityAliasSet)))
                .forEach(fieldInfo -> queryUsedEntityPropAliasSet.add(fieldInfo.getAlias()));

        // 排序中使用了的存在关联关系的影子实体属性别名集合
        List<SortFieldInfo> sortFieldInfoList = complexObjContext.getSortFieldInfoList();
        sortFieldInfoList.stream()
                .filter(objFieldInfo -> Objects.nonNull(getJoinEntityPropEntityAlias(objFieldInfo.getFieldAlias(), joinEntityAliasSet)))
                .forEach(sortFieldInfo -> queryUsedEntityPropAliasSet.add(sortFieldInfo.getFieldAlias()));

        // Turns the collected property aliases into the set of join entity aliases they belong to,
        // such as "dept.name" becoming "dept".
        Set<String> queryEntityAliasSet = queryUsedEntityPropAliasSet.stream()
                .filter(alias -> Objects.nonNull(getJoinEntityPropEntityAlias(alias, joinEntityAliasSet)))
                .map(alias -> getJoinEntityPropEntityAlias(alias, joinEntityAliasSet))
                .collect(Collectors.toSet());

        // 存在字段使用的影子表和使用InnerJoin关联的影子表，才是实际需要的影子表
        complexObjContext.getJoinRelationList().forEach(joinRelation -> {
            // An inner join can drop root rows when no match exists, so removing one would change
            // the result even if none of its fields are read.
            if ("InnerJoin".equals(joinRelation.getJoinType())) {
                queryEntityAliasSet.add(joinRelation.getRelEntityAlias());
            }
        });

        return queryEntityAliasSet;
    }

    /**
     * 获取属性别名属于哪个关联影子表实体
     *
     * @param propAlias          属性别名
     * @param joinEntityAliasSet 关联影子实体别名集合
     * @return 存在关联的实体时, 返回实体别名; 否则返回null;
     */
    private static String getJoinEntityPropEntityAlias(String propAlias, Set<String> joinEntityAliasSet) {
        // Only the text before the first dot is tested. "a.b.c" gives "a" if "a" is a join alias;
        // "name" and ".x" give null, because the dot index must be above 0.
        String joinEntityAlias = null;
        if (propAlias.indexOf(".") > 0) {
            String entityAlias = propAlias.substring(0, propAlias.indexOf("."));
            if (joinEntityAliasSet.contains(entityAlias)) {
                joinEntityAlias = entityAlias;
            }
        }
        return joinEntityAlias;
    }


    /**
     * 获取复杂对象查询使用的join实体关联关系列表
     *
     * @param complexObjContext      上下文对象
     * @param queryUsedEntityAliasSet 实际查询使用到的实体别名集合
     * @return 使用的join实体关联关系列表
     */
    private static List<HRComplexObjJoinRelation> getQueryUsedJoinRelationList(HRComplexObjContext complexObjContext,
                                                                               Set<String> queryUsedEntityAliasSet) {
        // Keeps only used relations that have a long number, as alias to long number; later
        // relations with the same alias overwrite earlier ones.
        Map<String, String> entityAliasLongNumberMap = Maps.newHashMapWithExpectedSize(16);
        List<HRComplexObjJoinRelation> srcJoinRelationList = complexObjContext.getJoinRelationList();
        for (HRComplexObjJoinRelation joinRelation : srcJoinRelationList) {
            if (HRStringUtils.isEmpty(joinRelation.getRelEntityLongNumber())
                    || !queryUsedEntityAliasSet.contains(joinRelation.getRelEntityAlias())) {
                continue;
            }

            entityAliasLongNumberMap.put(joinRelation.getRelEntityAlias(), joinRelation.getRelEntityLongNumber());
        }

        List<HRComplexObjJoinRelation> queryUsedJoinRelationList = new ArrayList<>();
        Set<String> longNumberSet = Sets.newHashSetWithExpectedSize(16);

        // For each used entry, every source relation is tested, and longNumberSet makes a shared
        // ancestor appear once. The result order follows the HashMap's entry order, which is not
        // defined, and then source order within each entry.
        for (Map.Entry<String, String> entry : entityAliasLongNumberMap.entrySet()) {
            for (HRComplexObjJoinRelation joinRelation : srcJoinRelationList) {
                if (!isQueryUsedEntity(joinRelation, entry) || longNumberSet.contains(joinRelation.getRelEntityLongNumber())) {
                    continue;
                }

                longNumberSet.add(joinRelation.getRelEntityLongNumber());
                queryUsedJoinRelationList.add(joinRelation);
            }
        }

        return queryUsedJoinRelationList;
    }

    /**
     * 判断关联关系是否使用的关联关系
     *
     * @param joinRelation 关联关系
     * @param entry        需要关联查询的实体最大关联级 实体全路径
     * @return true：最大关联级对应的实体内的字段使用到该关联关系
     */
    private static boolean isQueryUsedEntity(HRComplexObjJoinRelation joinRelation, Map.Entry<String, String> entry) {
        String relEntityAlias = entry.getKey();
        String relLongNumber = entry.getValue();
        // A match is the relation itself, or an ancestor on its path. For the used long number
        // "a!b!c", the relations "a" and "a!b" match by prefix, while "a!bc" does not, because the
        // "!" is required.
        return relEntityAlias.equals(joinRelation.getRelEntityAlias())
                || relLongNumber.startsWith(joinRelation.getRelEntityLongNumber() + "!");
    }

    /**
     * Walks the nests that getNests(true) returns, recursing into each sub-filter. It adds a
     * sub-filter's property to queryEntityPropSet only when its prefix is a join alias. Non-join
     * properties yield null, which the contains check rejects.
     */
    private static void getFilterEntitySet(Set<String> queryEntityPropSet, QFilter qFilter,
                                           Set<String> joinEntityAliasSet) {
        for (QFilter.QFilterNest qFilterNest : qFilter.getNests(true)) {
            QFilter subFilter = qFilterNest.getFilter();

            String propEntityAlias = getJoinEntityPropEntityAlias(subFilter.getProperty(), joinEntityAliasSet);

            if (joinEntityAliasSet.contains(propEntityAlias)) {
                queryEntityPropSet.add(subFilter.getProperty());
            }

            getFilterEntitySet(queryEntityPropSet, subFilter, joinEntityAliasSet);
        }
    }

}
