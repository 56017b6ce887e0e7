/*
 * Works out, for a query (wide-table) entity, which fields a KSQL query must read from each
 * underlying entity: one EntitySelectField for the edit entity the query is built on and one per
 * joined entity. The constructor loads the query entity type, the edit entity's type and table
 * from EntityMetadataCache, and records the edit entity number plus every joined entity name in
 * allEntityNames. getEditEntitySelectField and getJoinEntitySelectField rebuild their result on
 * every call. They walk the select fields and the join conditions and turn each field into a
 * QueryField through parseProp, which picks the main table, the "_L" multilingual table or a
 * "_"+tableGroup split table. The getQuery* getters use lists set through the setters when those
 * are non-empty and otherwise fall back to copies of the metadata's lists.
 */
package kd.hr.hbp.business.service.query.ksql;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.mulentities.QSConditionRow;
import kd.bos.entity.mulentities.QuerySelectField;
import kd.bos.entity.mulentities.QuerySourceJoinRelation;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.service.query.util.QueryJoinExprUtil;
import kd.hr.hbp.business.servicehelper.HREntityHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.QueryEntityUtil;
import kd.hr.hbp.common.util.QueryKSqlUtil;

/**
 * 宽表实体信息
 */
public class QueryEntityInfo {

    /**
     * 宽表实体编号
     */
    private String queryEntityNum;

    /**
     * 宽表实体类型
     */
    private QueryEntityType queryEntityType;

    /**
     * 被引用的单据实体编号
     */
    private String editEntityNum;

    /**
     * 被引用单据实体对应的表名
     */
    private String editEntityTable;

    /**
     * 宽表关联的数据实体类型
     */
    private MainEntityType editEntityType;

    /**
     * 被引用字段信息
     */
    private EntitySelectField editEntitySelectField;

    /**
     * 被关联字段信息
     */
    private List<EntitySelectField> joinEntitySelectField;

    /**
     * 所有引用的实体编号
     */
    private Set<String> allEntityNames;

    /**
     * 关联实体信息
     */
    private List<JoinEntity> joinEntitys;

    /**
     * 关联实体关系信息
     */
    private List<QuerySourceJoinRelation> joinRelations;

    /**
     * 字段信息
     */
    private List<QuerySelectField> selectFields;

    public Set<String> getAllEntityNames() {
        return allEntityNames;
    }

    public List<JoinEntity> getJoinEntitys() {
        return joinEntitys;
    }

    /**
     * Returns the set join entities when non-empty, otherwise a new list copied from the query
     * entity type's join entities. It returns null only if the query entity type has been set to
     * null.
     */
    public List<JoinEntity> getQueryJoinEntitys() {
        return CollectionUtils.isNotEmpty(joinEntitys) ? joinEntitys :
                (queryEntityType != null ? new ArrayList<>(queryEntityType.getJoinEntitys()) : null);
    }

    public void setJoinEntitys(List<JoinEntity> joinEntitys) {
        this.joinEntitys = joinEntitys;
    }

    /**
     * Same fallback rule as getQueryJoinEntitys, applied to the join relations.
     */
    public List<QuerySourceJoinRelation> getQueryJoinRelations() {
        return CollectionUtils.isNotEmpty(joinRelations) ? joinRelations :
                (queryEntityType != null ? new ArrayList<>(queryEntityType.getJoinRelations()) : null);
    }

    public List<QuerySourceJoinRelation> getJoinRelations() {
        return joinRelations;
    }

    public void setJoinRelations(List<QuerySourceJoinRelation> joinRelations) {
        this.joinRelations = joinRelations;
    }

    /**
     * Same fallback rule as getQueryJoinEntitys, applied to the select fields.
     */
    public List<QuerySelectField> getQuerySelectFields() {
        return CollectionUtils.isNotEmpty(selectFields) ? selectFields :
                (queryEntityType != null ? new ArrayList<>(queryEntityType.getSelectFields()) : null);
    }

    public List<QuerySelectField> getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(List<QuerySelectField> selectFields) {
        this.selectFields = selectFields;
    }

    public QueryEntityInfo(String queryEntityNum) {
        this.queryEntityNum = queryEntityNum;
        // The cast requires the number to resolve to a QueryEntityType, and the next lines
        // dereference it without a null check.
        this.queryEntityType = (QueryEntityType) EntityMetadataCache.getDataEntityType(queryEntityNum);
        this.editEntityNum = queryEntityType.getEditEntityName();
        this.editEntityTable = HREntityHelper.getTableName(editEntityNum);
        this.editEntityType = EntityMetadataCache.getDataEntityType(editEntityNum);
        // Holds entity numbers, not join aliases: the edit entity plus each joined entity's name.
        // parseProp uses it to decide whether a basedata field's target entity is also part of the
        // wide table.
        this.allEntityNames = new HashSet<>(16);
        allEntityNames.add(queryEntityType.getEditEntityName());
        allEntityNames.addAll(queryEntityType.getJoinEntitys().stream().map(JoinEntity::getEntityName).collect(Collectors.toSet()));
    }

    /**
     * 获取某个实体参与关联的字段
     */
    public Set<String> getJoinConditionMap(String queryEntityAlias) {
        // Both sides of every condition row of every join relation are checked, so a field used in
        // several conditions still appears once in the result set.
        Set<String> joinConditionSet = new HashSet<>(16);
        for (QuerySourceJoinRelation joinRelation : getQueryJoinRelations()) {
            List<QSConditionRow> condition = joinRelation.getCondition();
            for (QSConditionRow qsConditionRow : condition) {
                String leftItem = qsConditionRow.getLeftItem().toString();
                recordJoinField(leftItem, queryEntityAlias, joinConditionSet);

                String rightItem = qsConditionRow.getRightItem().toString();
                recordJoinField(rightItem, queryEntityAlias, joinConditionSet);
            }
        }
        return joinConditionSet;
    }

    /**
     * Adds exprStr only when QueryJoinExprUtil treats it as a field and its owning alias equals
     * queryEntityAlias. Constants and fields of other entities are ignored, and the same check
     * serves both left and right items.
     */
    private void recordJoinField(String exprStr, String queryEntityAlias, Set<String> joinConditionSet) {
        boolean leftItemIsField = QueryJoinExprUtil.itemIsField(queryEntityType, exprStr);
        if (leftItemIsField) {
            String entityAlias = QueryEntityUtil.getFieldEntityAlias(exprStr, queryEntityType);
            if (queryEntityAlias.equals(entityAlias)) {
                joinConditionSet.add(exprStr);
            }
        }
    }

    /**
     * The edit entity's alias is its own number, which is why getJoinConditionMap is called with
     * editEntityNum. Fields are added in three passes: selected fields, then join fields not
     * already selected, then left-side join fields stored in a split table.
     */
    private void initEditEntitySelectField() {
        EntitySelectField entitySelectField = new EntitySelectField();
        entitySelectField.setEntityNum(editEntityNum);
        entitySelectField.setEntityAlias(editEntityNum);
        entitySelectField.setTable(editEntityTable);

        // Every select field is parsed against the edit entity type, using its alias as both the
        // query alias and the field path.
        List<QuerySelectField> selectFields = getQuerySelectFields();
        //获取关联条件使用到的当前实体字段
        Set<String> joinFieldSet = getJoinConditionMap(editEntityNum);
        for (QuerySelectField selectField : selectFields) {
            String queryFieldAlias = selectField.getAlias();
            // Removing each selected alias from joinFieldSet keeps the second loop from parsing a
            // field that the first loop already added.
            joinFieldSet.remove(queryFieldAlias);
            QueryField queryField = parseProp(getEditEntityType(), queryFieldAlias, queryFieldAlias);
            entitySelectField.addQueryField(queryField);
        }

        for (String joinField : joinFieldSet) {
            QueryField queryField = parseProp(getEditEntityType(), joinField, joinField);
            entitySelectField.addQueryField(queryField);
        }

        //解析关联条件字段
        List<QuerySourceJoinRelation> joinRelations = getQueryJoinRelations();
        // Only left items are looked up on the edit entity, so the left side of a condition is
        // taken as the edit entity's side. Only fields with a non-empty tableGroup are added in
        // this pass.
        for (QuerySourceJoinRelation joinRelation : joinRelations) {
            List<QSConditionRow> condition = joinRelation.getCondition();
            for (QSConditionRow qsConditionRow : condition) {
                String queryFieldAlias = qsConditionRow.getLeftItem().toString();
                DynamicProperty property = getEditEntityType().getProperty(queryFieldAlias);
                if (property != null) {
                    if (HRStringUtils.isNotEmpty(property.getTableGroup())) {
                        QueryField queryField = parseProp(getEditEntityType(), queryFieldAlias, queryFieldAlias);
                        entitySelectField.addQueryField(queryField);
                    }
                }
            }
        }
        setEditEntitySelectField(entitySelectField);
    }

    /**
     * Builds one EntitySelectField per joined entity, using the entity number for the table and
     * the join alias as the entity alias. A field belongs to a joined entity when its alias starts
     * with "alias.". That prefix is removed before looking the field up on the joined entity's
     * type. For example, join alias "org" and select field "org.name" give realField "name", while
     * the QueryField alias stays "org.name".
     */
    private void initJoinEntitySelectField() {
        List<EntitySelectField> joinEntitySelectField = Lists.newArrayListWithCapacity(16);

        List<QuerySelectField> selectFields = getQuerySelectFields();
        List<JoinEntity> joinEntitys = getQueryJoinEntitys();
        //关联实体配置的关联条件
        Map<String, QuerySourceJoinRelation> joinRelationMap = getQueryJoinRelations().stream()
                .collect(Collectors.toMap(QuerySourceJoinRelation::getRelEntityNumber, Function.identity()));
        for (JoinEntity joinEntity : joinEntitys) {
            String entityName = joinEntity.getEntityName();
            EntitySelectField entitySelectField = new EntitySelectField();
            entitySelectField.setEntityNum(entityName);
            entitySelectField.setTable(HREntityHelper.getTableName(entityName));

            MainEntityType joinEntityType = EntityMetadataCache.getDataEntityType(entityName);
            String joinEntityAlias = joinEntity.getAlias();
            entitySelectField.setEntityAlias(joinEntityAlias);
            String joinFieldPrex = joinEntityAlias + ".";

            //获取关联条件使用到的当前实体字段
            Set<String> joinFieldSet = getJoinConditionMap(joinEntityAlias);
            for (QuerySelectField selectField : selectFields) {
                String fieldAlias = selectField.getAlias();
                if (!fieldAlias.startsWith(joinFieldPrex)) {
                    continue;
                }
                joinFieldSet.remove(fieldAlias);
                String realField = fieldAlias.replaceFirst(joinFieldPrex, "");
                QueryField queryField = parseProp(joinEntityType, fieldAlias, realField);
                entitySelectField.addQueryField(queryField);
            }
            for (String joinField : joinFieldSet) {
                String realField = joinField.replaceFirst(joinFieldPrex, "");
                QueryField queryField = parseProp(joinEntityType, joinField, realField);
                entitySelectField.addQueryField(queryField);
            }

            //解析关联条件字段
            QuerySourceJoinRelation querySourceJoinRelation = joinRelationMap.get(joinEntityAlias);
            List<QSConditionRow> condition = querySourceJoinRelation.getCondition();
            for (QSConditionRow qsConditionRow : condition) {
                String queryFieldAlias = qsConditionRow.getRightItem().toString();
                String realField = queryFieldAlias.replaceFirst(joinFieldPrex, "");
                DynamicProperty property = joinEntityType.getProperty(realField);
                if (property != null) {
                    if (HRStringUtils.isNotEmpty(property.getTableGroup())) {
                        QueryField queryField = parseProp(joinEntityType, queryFieldAlias, realField);
                        entitySelectField.addQueryField(queryField);
                    }
                }
            }
            joinEntitySelectField.add(entitySelectField);
        }
        setJoinEntitySelectField(joinEntitySelectField);
    }

    /**
     * The property is resolved from the full path first, then from its first segment; for
     * "org.name", if no "org.name" property exists, "org" is used. The method returns null when
     * neither exists or the property is an entry. Otherwise the table and primary key column come
     * from the entity's own alias, the field's db column is the resolved property's alias, and
     * setMulOrGroupProp may switch the table. For a dotted path whose first segment is a basedata
     * field pointing at an entity that is also in allEntityNames, the table and key are re-pointed
     * to that basedata entity. The remainder, e.g. "name", is then resolved there, and the method
     * returns null if that lookup fails.
     */
    private QueryField parseProp(DynamicObjectType dynamicObjectType, String fieldAlias, String originField) {
        String[] fieldAliasArr = originField.split("\\.");
        DynamicProperty property = dynamicObjectType.getProperty(originField);
        if (property == null) {
            property = dynamicObjectType.getProperty(fieldAliasArr[0]);
        }
        if (property == null || property instanceof EntryProp) {
            return null;
        }

        String mainTable = dynamicObjectType.getAlias();
        String mainTablePk = dynamicObjectType.getPrimaryKey().getAlias();
        //基础字段别名
        String convertFieldAlias = QueryKSqlUtil.convertFieldAlias(dynamicObjectType.getName(), "", originField);
        QueryField queryField = new QueryField(fieldAlias, originField, convertFieldAlias, property.getAlias());
        queryField.setTable(mainTable);
        queryField.setPkDbField(mainTablePk);
        // This first call uses the owning entity's table. In the basedata branch below it is
        // called again with the basedata table, which replaces the table set here.
        setMulOrGroupProp(property, queryField, mainTable);

        //如果字段类型为基础资料，且该基础资料实体也在宽表中，则使用基础资料实体的表和主键
        if (property instanceof BasedataProp) {
            String baseEntityId = ((BasedataProp) property).getBaseEntityId();
            if (allEntityNames.contains(baseEntityId)) {
                if (fieldAliasArr.length > 1) {
                    MainEntityType bdEntityType = EntityMetadataCache.getDataEntityType(baseEntityId);
                    mainTable = bdEntityType.getAlias();
                    mainTablePk = bdEntityType.getPrimaryKey().getAlias();
                    if (Objects.nonNull(queryField)) {
                        queryField.setTable(mainTable);
                        queryField.setPkDbField(mainTablePk);
                    }
                    DynamicProperty bdProp = bdEntityType.getProperty(originField.replaceFirst(fieldAliasArr[0] + ".", ""));
                    if (bdProp == null) {
                        return null;
                    }
                    setMulOrGroupProp(bdProp, queryField, mainTable);
                }
            }
        }
        return queryField;
    }

    /**
     * 多语言或者分组字段，设置对应的表名
     */
    private void setMulOrGroupProp(DynamicProperty property, QueryField queryField, String mainTable) {
        // A multilingual property moves the field to mainTable+"_L". A property with a table group
        // moves it to mainTable+"_"+tableGroup, e.g. "t_a" and group "g" give "t_a_g". Any other
        // property leaves the table unchanged.
        if (Objects.isNull(queryField)) {
            return;
        }
        //分录类型值设置为null
        if (property instanceof EntryProp) {
            queryField = null;
            //多语言类型
        } else if (property instanceof MuliLangTextProp) {
            queryField.setMultiLanguage(true);
            queryField.setTable(mainTable + "_L");
            //分组字段，设置分表
        } else {
            String tableGroup = property.getTableGroup();
            if (HRStringUtils.isNotEmpty(tableGroup)) {
                queryField.setSplitField(true);
                queryField.setTable(mainTable + "_" + tableGroup);
            }
        }
    }

    public String getQueryEntityNum() {
        return queryEntityNum;
    }


    public void setQueryEntityNum(String queryEntityNum) {
        this.queryEntityNum = queryEntityNum;
    }

    public QueryEntityType getQueryEntityType() {
        return queryEntityType;
    }

    public void setQueryEntityType(QueryEntityType queryEntityType) {
        this.queryEntityType = queryEntityType;
    }

    public String getEditEntityNum() {
        return editEntityNum;
    }

    public void setEditEntityNum(String editEntityNum) {
        this.editEntityNum = editEntityNum;
    }

    public String getEditEntityTable() {
        return editEntityTable;
    }

    public void setEditEntityTable(String editEntityTable) {
        this.editEntityTable = editEntityTable;
    }

    public MainEntityType getEditEntityType() {
        return editEntityType;
    }

    public void setEditEntityType(MainEntityType editEntityType) {
        this.editEntityType = editEntityType;
    }

    /**
     * Each call rebuilds the value through initEditEntitySelectField and overwrites anything set
     * before, so the setter's value never survives a get.
     */
    public EntitySelectField getEditEntitySelectField() {
        initEditEntitySelectField();
        return editEntitySelectField;
    }

    public void setEditEntitySelectField(EntitySelectField editEntitySelectField) {
        this.editEntitySelectField = editEntitySelectField;
    }

    /**
     * Each call rebuilds the list through initJoinEntitySelectField and replaces any earlier
     * value, repeating the metadata lookups for every joined entity.
     */
    public List<EntitySelectField> getJoinEntitySelectField() {
        initJoinEntitySelectField();
        return joinEntitySelectField;
    }

    public void setJoinEntitySelectField(List<EntitySelectField> joinEntitySelectField) {
        this.joinEntitySelectField = joinEntitySelectField;
    }
}
