/*
 * Interprets dotted field aliases whose first segment may be the alias of a joined entity, using a
 * map built from the context's join relations (alias to related entity number). These helpers tell
 * which entity a field belongs to, strip an entity prefix, and check whether a path starts at a
 * complex, reference-type property. Collectors.toMap throws on a duplicate relation alias, so each
 * alias in the join list must be unique.
 */
package kd.hr.hbp.business.service.complexobj.util;

import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjJoinRelation;

/**
 * 自定义实体获取字段allName 时，自定义树结构 allName为  treeNodeId.name,  单据头的allName为 name,
 * 为了统一使用 TreeNodeId.name这种全路径访问方式，这里将加了个实体前缀的路径解析出来
 */
public class FieldFullPathParseUtil {


  /**
   * Returns the joined entity's number when the first segment is a relation alias, and otherwise
   * the context's main entity number.
   */
  public static String getFieldEntityNumber(HRComplexObjContext context, String fieldAlias){
    Map<String, String> relEntityMap = context.getJoinRelationList()
        .stream().collect(Collectors.toMap(HRComplexObjJoinRelation::getRelEntityAlias,
            HRComplexObjJoinRelation::getRelEntityNumber));
    String entityNumber = getFieldEntityNumber(relEntityMap,fieldAlias);
    if(entityNumber != null){
      return entityNumber;
    }
    return context.getEntityNumber();
  }

  public static String getFieldEntityNumber(Map<String,String> relEntityMap, String fieldAlias){
    String[] fieldAliasArr = fieldAlias.split("\\.");
    String firstField = fieldAliasArr[0];
    if(relEntityMap.containsKey(firstField)){
      return relEntityMap.get(firstField);
    }
    return null;
  }

  /**
   * Returns the first segment when it is a relation alias. Otherwise it falls back to the main
   * entity number, not an alias.
   */
  public static String getFieldEntityAlias(HRComplexObjContext context, String fieldAlias){
    Map<String, String> relEntityMap = context.getJoinRelationList()
        .stream().collect(Collectors.toMap(HRComplexObjJoinRelation::getRelEntityAlias,
            HRComplexObjJoinRelation::getRelEntityNumber));
    String entityAliasPrex = getFieldEntityAlias(relEntityMap,fieldAlias);
    if(entityAliasPrex != null){
      return entityAliasPrex;
    }
    return context.getEntityNumber();
  }

  public static boolean fieldIsMultiBdProp(
      String fieldAlias, Map<String, String> relEntityMap,
      String mainEntityNumber, MainEntityTypeUtil mainEntityTypeUtil) {
    // A first segment that is a join alias is resolved through the map and stripped from the path.
    // Any other path is read against mainEntityNumber unchanged.
    String[] split = fieldAlias.split("\\.");
    String relEntityNumber = relEntityMap.get(split[0]);
    final String curEntityNumber;
    if(relEntityNumber == null ){
      curEntityNumber = mainEntityNumber;
    }else{
      curEntityNumber = getFieldEntityNumber(relEntityMap,fieldAlias);
      String[] fieldAliasArr = fieldAlias.split("\\.");
      String curEntityAlias = fieldAliasArr[0];
      fieldAlias = fieldAlias.replaceFirst(curEntityAlias + "\\.", "");
    }
    MainEntityType entityType = mainEntityTypeUtil.getMainEntityType(curEntityNumber);
    String[] fieldAliasArr = fieldAlias.split("\\.");
    DynamicProperty property = entityType.getProperty((fieldAliasArr[0]));
    // True only when the first remaining segment is a DynamicComplexProperty and the path is not
    // just "<prop>.id". For example, "creator.name" gives true, "creator.id" gives false, and a
    // plain field "name" gives false.
    if (!(property instanceof DynamicComplexProperty)) {
      return false;
    }
    if(fieldAliasArr.length == 2 && fieldAliasArr[1].equals("id")){
      return false;
    }
    return true;
  }


  public static String getFieldEntityAlias(Map<String,String> relEntityMap, String fieldAlias){
    String[] fieldAliasArr = fieldAlias.split("\\.");
    String firstField = fieldAliasArr[0];
    if(relEntityMap.containsKey(firstField)){
      return firstField;
    }
    return null;
  }

  /**
   * Drops everything up to and including the first "<entityAlias>." occurrence, wherever it
   * appears. For example, ("emp","emp.name") gives "name", and ("a","x.a.b") gives "b". Paths
   * without that text are returned unchanged.
   */
  public static String getFullFieldName(String entityAlias, String fieldAlias) {
    String fieldEntityAlias = entityAlias + ".";
    if(fieldAlias.indexOf(fieldEntityAlias) > -1) {
      return fieldAlias.substring(fieldAlias.indexOf(fieldEntityAlias) + fieldEntityAlias.length());
    }
    return fieldAlias;
  }
}
