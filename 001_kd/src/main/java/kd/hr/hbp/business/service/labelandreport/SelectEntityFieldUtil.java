/*
 * Builds a tree of SelectFieldTreeNode objects that describes the fields an entity offers, read
 * from EntityMetadataCache, and searches such trees by field alias. getEntityFields creates the
 * root, and collectPropBo then adds the main entity's id and fields. For each aliased entry
 * entity, collectPropBo also fills a child node with that entry's fields. Each field's alias path
 * comes from getFiledPath. getPropBo hands base-data fields to getBaseDataPropBo, which expands
 * the referenced type's properties as children by calling getPropBo again. One baseDataMap is
 * created per getEntityFields call and passed to every AnalyseObjectUtil.getFieldComplexType call
 * in that build.
 */
package kd.hr.hbp.business.service.labelandreport;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.ext.hr.metadata.prop.QueryProp;
import kd.hr.hbp.common.model.complexobj.SelectFieldTreeNode;
import kd.hr.hbp.common.util.HRStringUtils;

public class SelectEntityFieldUtil {

    /**
     * Depth-first, pre-order search that appends to result each node whose field alias equals
     * fieldAlias. A matching node's own subtree is not searched, but its siblings still are, so
     * result can collect several nodes.
     */
    public static void findNode(String fieldAlias, SelectFieldTreeNode node, List<SelectFieldTreeNode> result) {
        if (HRStringUtils.equals(node.getFieldAlias(), fieldAlias)) {
            result.add(node);
        } else {
            List<SelectFieldTreeNode> children = node.getChildren();
            if (children != null) {
                for (SelectFieldTreeNode child : children) {
                    findNode(fieldAlias, child, result);
                }
            }
        }
    }

    /**
     * The root has no field alias and is not a field. Its children are the main entity's id and
     * fields, followed by one node per aliased entry entity in the iteration order of
     * getAllEntities.
     */
    public static SelectFieldTreeNode getEntityFields(String entityNum, String entityAlias, boolean isMainEntity) {
        SelectFieldTreeNode fieldTreeNode = new SelectFieldTreeNode();
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
        String entityName = dataEntityType.getDisplayName().getLocaleValue();
        // Text after the first "δ" is appended to the display name. For example, alias "empδ2"
        // with display name "Employee" gives "Employee2", so two aliases of the same entity get
        // distinct root names.
        if (entityAlias.contains("δ")) {
            String numStr = entityAlias.substring(entityAlias.indexOf("δ") + 1);
            entityName = entityName + numStr;
        }
        fieldTreeNode.setName(entityName);
        fieldTreeNode.setNumber(entityNum);
        // 非字段节点
        fieldTreeNode.setField(false);
        // 设置子节点
        List<SelectFieldTreeNode> children = Lists.newArrayListWithCapacity(10);
        fieldTreeNode.setChildren(children);

        // 查询实体字段
        Map<String, EntityType> allEntities = dataEntityType.getAllEntities();
        // The main entity's own type is looked up by its number in the same map the loop below
        // walks, which is why the loop skips that key.
        EntityType entityType = allEntities.get(entityNum);
        // 缓存基础资料
        Map<String, String> baseDataMap = Maps.newHashMapWithExpectedSize(16);
        // 收集主实体字段
        collectPropBo(entityName, entityType, fieldTreeNode.getChildren(), entityAlias, isMainEntity, "", false, baseDataMap);
        //收集分录字段
        String finalEntityName = entityName;
        allEntities.forEach((entryEntityNum, entryEntityType) -> {
            // 去除主实体
            if (HRStringUtils.equals(entityNum, entryEntityNum)) {
                return;
            }
            // Entries with an empty alias are left out of the tree entirely, including all their
            // fields.
            if (HRStringUtils.isEmpty(entryEntityType.getAlias())) {
                return;
            }
            SelectFieldTreeNode entryEntityNode = new SelectFieldTreeNode();
            entryEntityNode.setName(entryEntityType.getDisplayName().getLocaleValue());
            entryEntityNode.setLongName(finalEntityName + "." + entryEntityNode.getName());
            entryEntityNode.setNumber(entryEntityNum);
            // The entry node's alias always carries the entity alias prefix, even for the main
            // entity, unlike the field paths from getFiledPath.
            entryEntityNode.setFieldAlias(entityAlias + "." + entryEntityNum);
            entryEntityNode.setField(false);
            List<SelectFieldTreeNode> entryChildren = Lists.newArrayListWithCapacity(10);
            // A sub-entry's fields are addressed through its parent entry, so parent "entry1" and
            // sub-entry "sub1" give "entry1.sub1". SubEntryType is tested first; other EntryTypes
            // use only their own key, and any other type keeps null, which adds no entry part to
            // paths.
            String entrySuffix = null;
            // 如果是子分录，父级实体.分录标识名.字段
            if (entryEntityType instanceof SubEntryType) {
                entrySuffix = entryEntityType.getParent().getName() + "." + entryEntityNum;
            } else if (entryEntityType instanceof EntryType) {
                entrySuffix = entryEntityNum;
            }
            // isEntry is true here, so no id node is added and the entry's children hold only its
            // fields.
            collectPropBo(entryEntityNode.getLongName(), entryEntityType, entryChildren, entityAlias, isMainEntity,
                    entrySuffix, true, baseDataMap);
            entryEntityNode.setChildren(entryChildren);
            // 分录添加到主实体子节点
            fieldTreeNode.getChildren().add(entryEntityNode);
        });
        return fieldTreeNode;
    }

    /**
     * 收集实体字段
     *
     * @param parentNodeLongName 父节点的长名称，如：对象.基本信息
     * @param entityType         实体类型
     * @param children           当前字段的子集
     * @param entityAlias        实体别名
     * @param isMainEntity       是否是主实体
     * @param entrySuffix        分录后缀
     * @param isEntry            是否是分录
     * @param baseDataMap        指定基础资料的缓存
     */
    private static void collectPropBo(String parentNodeLongName, EntityType entityType, List<SelectFieldTreeNode> children,
                                      String entityAlias, boolean isMainEntity, String entrySuffix, boolean isEntry, Map<String, String> baseDataMap) {
        // Only non-entry calls add an id node, placed first among the children. Its display name,
        // number and long-name suffix are the literal "id", while its alias uses the property's
        // own name.
        if (!isEntry) {
            IDataEntityProperty idProp = entityType.getProperties().get("id");
            String idAlias = idProp.getName();
            // 非主实体的ID加上实体别名前缀
            if (!isMainEntity) {
                idAlias = entityAlias + "." + idAlias;
            }
            SelectFieldTreeNode idPropNode = new SelectFieldTreeNode("id", parentNodeLongName + "." + "id", "id", entityAlias,
                    idAlias, true, null);
            idPropNode.setValueType(AnalyseObjectUtil.getFieldValueType(idProp));
            idPropNode.setComplexType(AnalyseObjectUtil.getFieldComplexType(idProp, baseDataMap));
            children.add(idPropNode);
        }
        Map<String, IDataEntityProperty> fields = entityType.getFields();
        for (Map.Entry<String, IDataEntityProperty> propertyEntry : fields.entrySet()) {
            IDataEntityProperty property = propertyEntry.getValue();
            // 多选基础资料、没有编码的字段和查询字段不处理
            if (property instanceof MulBasedataProp || HRStringUtils.isEmpty(property.getAlias()) || property instanceof QueryProp) {
                continue;
            }
            // Path example: a non-main alias "b", suffix "entry1" and field "amount" give
            // "b.entry1.amount"; the main entity with suffix "" gives just "amount".
            String filedAlias = getFiledPath(entityAlias, isMainEntity, property, entrySuffix);
            SelectFieldTreeNode propNode = getPropBo(parentNodeLongName, filedAlias, property, entityAlias, baseDataMap);
            children.add(propNode);
        }
    }

    /**
     * 获取字段详情
     *
     * @param parentNodeLongName 父节点的长名称，如：对象.基本信息
     * @param property           字段类型
     * @param entityAlias        实体别名
     * @param baseDataMap        指定基础资料的缓存
     * @return 字段详情
     */
    private static SelectFieldTreeNode getPropBo(String parentNodeLongName, String fieldAlias, IDataEntityProperty property,
                                                 String entityAlias, Map<String, String> baseDataMap) {
        SelectFieldTreeNode propBo;
        // Base-data properties become expandable nodes with children; every other property becomes
        // a field node built directly from the given alias.
        if (property instanceof BasedataProp) {
            // 基础资料类型
            propBo = getBaseDataPropBo(parentNodeLongName, fieldAlias, (BasedataProp) property, entityAlias, baseDataMap);
        } else {
            // Falls back to the property key when there is no display name, so the long name still
            // gets a last segment.
            String displayName = (property.getDisplayName() == null) ? property.getName() : property.getDisplayName().getLocaleValue();
            propBo = new SelectFieldTreeNode(displayName, parentNodeLongName + "." + displayName, property.getName(),
                    entityAlias, fieldAlias, true, null);
            propBo.setValueType(AnalyseObjectUtil.getFieldValueType(property));
            propBo.setComplexType(AnalyseObjectUtil.getFieldComplexType(property, baseDataMap));
        }
        return propBo;
    }

    /**
     * 基础资料类型
     *
     * @param parentNodeLongName 父节点的长名称，如：对象.基本信息
     * @param property           字段类型
     * @param entityAlias        实体别名
     * @param baseDataMap        指定基础资料的缓存
     * @return 字段详情
     */
    private static SelectFieldTreeNode getBaseDataPropBo(String parentNodeLongName, String fieldAlias, BasedataProp property,
                                                         String entityAlias, Map<String, String> baseDataMap) {
        SelectFieldTreeNode propBo = new SelectFieldTreeNode();
        // Number and alias point at the referenced record's id, so field "dept" gets number
        // "dept.id" and alias "dept.id". The child aliases below extend the bare alias instead, as
        // in "dept.name".
        String fieldNum = property.getName() + ".id";
        String fieldName = property.getDisplayName().getLocaleValue();
        String fieldLongName = parentNodeLongName + "." + fieldName;
        propBo.setName(fieldName);
        propBo.setLongName(fieldLongName);
        propBo.setNumber(fieldNum);
        propBo.setEntityAlias(entityAlias);
        propBo.setFieldAlias(fieldAlias + ".id");
        propBo.setValueType(AnalyseObjectUtil.getFieldValueType(property));
        propBo.setComplexType(AnalyseObjectUtil.getFieldComplexType(property, baseDataMap));
        propBo.setField(true);
        // Any referenced property that is itself base data goes back through getPropBo and is
        // expanded the same way, with this node's long name as its parent.
        List<IDataEntityProperty> relProps = property.getComplexType().getProperties();
        List<SelectFieldTreeNode> childrenProps = Lists.newArrayListWithCapacity(relProps.size());
        for (IDataEntityProperty relProp : relProps) {
            String propNum = relProp.getName();
            // 跳过id、masterid、多语言字段、'_id'结尾的字段、分录和多选基础资料
            if (HRStringUtils.isEmpty(propNum)
                    || HRStringUtils.equals("id", propNum)
                    || HRStringUtils.equals("masterid", propNum)
                    || HRStringUtils.equals("multilanguagetext", propNum)
                    || propNum.endsWith("_id") || relProp instanceof EntryProp
                    || relProp instanceof MulBasedataProp) {
                continue;
            }
            // 和主字段一致，如果是没有编码的字段，则无需并入页面设置之中
            if (HRStringUtils.isEmpty(relProp.getAlias())) {
                continue;
            }
            SelectFieldTreeNode subProp = getPropBo(fieldLongName, fieldAlias + "." + propNum, relProp,
                    entityAlias, baseDataMap);
            childrenProps.add(subProp);
        }
        // Set even when every property was skipped, so a base-data node always gets a child list,
        // which may be empty.
        propBo.setChildren(childrenProps);
        return propBo;
    }

    /**
     * 获取字段路径
     *
     * @param entityAlias  实体标识
     * @param isMainEntity 是否是主实体
     * @param property     字段类型
     * @param entrySuffix  分录后缀
     * @return 字段路径
     */
    private static String getFiledPath(String entityAlias, boolean isMainEntity, IDataEntityProperty property,
                                       String entrySuffix) {
        // Joins up to three dot-separated parts: the entity alias for non-main entities only, then
        // the entry suffix when it is not empty, then the property key.
        String fieldNum = property.getName();
        String fieldPath = "";
        if (!isMainEntity) {
            fieldPath = entityAlias + '.';
        }
        if (HRStringUtils.isNotEmpty(entrySuffix)) {
            fieldPath = fieldPath + entrySuffix + ".";
        }
        fieldPath = fieldPath + fieldNum;
        return fieldPath;
    }
}
