/*
 * Applied to each QFilter. When the filter's property path passes through a complex (base-data)
 * property, it adds a join to the referenced entity under a generated alias and rewrites the
 * filter's property to read through that alias. Joins are built only when both entities share a
 * logical database, and at most three levels are followed per filter. The instance keeps state
 * across apply calls: new aliases go into relEntityMap, created relations collect in
 * addJoinRelationList, and matching joins are reused. Callers read the added relations from
 * getAddJoinRelationList after filtering.
 */
package kd.hr.hbp.business.service.complexobj.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.complexobj.model.JoinConditionRowItem;
import kd.hr.hbp.common.model.complexobj.HRComplexObjConditionRow;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjJoinRelation;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 当过滤器中的字段存在复杂字段时，本类的作用就是在join条件加要追加副实体进行join
 */
public class FilterTransJoinFunction implements Function<QFilter, QFilter> {

  private final HRComplexObjContext context;

  /**
   * Starts with the context's join aliases. Generated join aliases are added at creation so later
   * paths starting with them resolve to the base-data entity.
   */
  private final Map<String, String> relEntityMap;

  /**
   * Relations created by this instance. findExistsRelEntityAlias searches it so the same base-data
   * join is not added twice.
   */
  private final List<HRComplexObjJoinRelation> addJoinRelationList;

  private final MainEntityTypeUtil mainEntityTypeUtil;

  private final DBConfigUtil dbConfigUtil;

  /**
   * Suffix counter for generated aliases, giving filterjoinbd_0, filterjoinbd_1, and so on, unique
   * within one instance.
   */
  private int aliasIdx = 0;

  public FilterTransJoinFunction(HRComplexObjContext context) {
    this.context = context;
    this.relEntityMap = this.context.getJoinRelationList().stream()
        .collect(Collectors.toMap(HRComplexObjJoinRelation::getRelEntityAlias,
            HRComplexObjJoinRelation::getRelEntityNumber));
    this.mainEntityTypeUtil = new MainEntityTypeUtil();
    this.dbConfigUtil = new DBConfigUtil();
    addJoinRelationList = new ArrayList<>(10);
  }

  @Override
  public QFilter apply(QFilter qFilter) {
    String fieldAlias = qFilter.getProperty();
    //先判断属性是否是多基础字段属性,多基础资料才进行处理
    boolean propIsBdFilter = FieldFullPathParseUtil.fieldIsMultiBdProp(fieldAlias, relEntityMap,
        context.getEntityNumber(),mainEntityTypeUtil);
    if (!propIsBdFilter) {
      return qFilter;
    }
    return this.transQFilter(qFilter, fieldAlias);
  }

  private QFilter transQFilter(QFilter qFilter, String fieldAlias) {
    String[] split = fieldAlias.split("\\.");
    String relEntityNumber = relEntityMap.get(split[0]);
    final String curEntityNumber;
    final String curEntityAlias;
    // A path that does not start with a join alias belongs to the main entity, which uses an empty
    // alias and keeps the path whole.
    if (relEntityNumber == null) {
      curEntityNumber = context.getEntityNumber();
      curEntityAlias = "";
      //主表的字段可以直接通过[basedataid].id 这种方式进行访问
    } else {
      curEntityNumber = relEntityNumber;
      curEntityAlias = split[0];
      fieldAlias = fieldAlias.replaceFirst(curEntityAlias + "\\.", "");
    }
    qFilter = qFilterTransToJoinEntity(curEntityNumber, curEntityAlias, fieldAlias, qFilter,0);
    return qFilter;
  }
  private QFilter qFilterTransToJoinEntity(String entityNumber, String entityAlias,String fieldName, QFilter qFilter,int deep){
    // deep runs 0, 1, 2 before this guard stops it, so a filter path gets at most three joins.
    if(deep > 2 || HRStringUtils.isEmpty(fieldName)){
      return qFilter;
    }
    MainEntityType entityType = mainEntityTypeUtil.getMainEntityType(entityNumber);
    String[] fieldNameArr = fieldName.split("\\.");
    //只有一级字段时无需继续向下遍历
    if(fieldNameArr.length == 1){
      return qFilter;
    }
    DynamicProperty property = entityType.getProperty(fieldNameArr[0]);
    if(!(property instanceof DynamicComplexProperty)){
      return qFilter;
    }
    // A "<prop>.id" path compares the reference column directly, so no join is needed.
    if(fieldNameArr.length == 2 && fieldNameArr[1].equals("id")){
      return qFilter;
    }

    MainEntityType firstEntityType = (MainEntityType)((DynamicComplexProperty)property).getComplexType();
    String pkName =  firstEntityType.getPrimaryKey().getName();

    String bdEntityNumber = firstEntityType.getName();
    //主实体和bd在同一个库才可以生成join
    boolean inOneLDB = ComplexObjRouteUtil.inOneLDB(entityNumber,bdEntityNumber,mainEntityTypeUtil,dbConfigUtil);
    if(!inOneLDB){
      return qFilter;
    }


    // An existing join is reused when it links the same host entity to the same base-data entity
    // through a single field condition of the form "<prop>.id" = "<alias>.<pk>".
    String joinBdAlias = findExistsRelEntityAlias(entityNumber,
        HRStringUtils.isEmpty(entityAlias) ? property.getName() : entityAlias + '.' + property.getName(),
        pkName,bdEntityNumber);

    if(HRStringUtils.isEmpty(joinBdAlias)){
      joinBdAlias = "filterjoinbd_" + aliasIdx++;

      final String leftJoinPropAlias;
      if(HRStringUtils.isEmpty(entityAlias)){
        leftJoinPropAlias = property.getName() + ".id";
      }else{
        leftJoinPropAlias = entityAlias +'.' + property.getName() + ".id";
      }
      // For example, with no entity alias, property creator and primary key id, the join condition
      // is creator.id = filterjoinbd_0.id.
      final String rightJoinPropAlias = joinBdAlias + '.' + pkName;

      relEntityMap.put(joinBdAlias,bdEntityNumber);
      JoinConditionRowItem rowItem = JoinConditionRowItem.getInstance(entityNumber,entityAlias, leftJoinPropAlias,
          bdEntityNumber, joinBdAlias, rightJoinPropAlias);
      final String baseDataPrex;
      if(HRStringUtils.isEmpty(entityAlias)){
        baseDataPrex = fieldNameArr[0];
      }else{
        baseDataPrex = entityAlias +'.' + fieldNameArr[0];
      }
      rowItem.setBaseDataPrex(baseDataPrex);
      rowItem.setHostEntity(entityNumber);
      HRComplexObjJoinRelation joinRelation = rowItem.genJoinRelation();
      addJoinRelationList.add(joinRelation);
    }
    // Replaces the first segment with the join alias. For example, "creator.name" becomes
    // "filterjoinbd_0.name", which is written straight into the filter.
    fieldName = fieldName.replaceFirst(fieldNameArr[0] + "\\.", joinBdAlias + ".");
    qFilter.__setProperty(fieldName);

    String secondPropStr = fieldNameArr[1];
    DynamicProperty secondProp = firstEntityType.getProperty(secondPropStr);
    // If the next segment is also complex, the walk continues from the joined entity. For example,
    // "creator.dept.name" first becomes "filterjoinbd_0.dept.name", then the recursion on
    // "dept.name" adds filterjoinbd_1, joined on filterjoinbd_0.dept.id, and the property ends as
    // "filterjoinbd_1.name".
    if(secondProp instanceof DynamicComplexProperty){
      fieldName = fieldName.replaceFirst(joinBdAlias+"\\.", "");
      deep ++;
      return qFilterTransToJoinEntity(bdEntityNumber,joinBdAlias,fieldName,qFilter,deep);
    }else{
      return qFilter;
    }

  }

  private String findExistsRelEntityAlias(String entityNumber, String propName, String pkName, String bdEntityNumber){
    return addJoinRelationList.stream().filter(rel -> {
      boolean existsRelation = rel.getEntityNumber().equals(entityNumber)
          && rel.getRelEntityNumber().equals(bdEntityNumber);
      if(!existsRelation){
        return false;
      }
      // Only relations with exactly one condition whose right side is a field qualify, so joins
      // with extra conditions are never reused.
      boolean onlyEqCondition = rel.getCondition().size() == 1 && rel.getCondition().get(0).isRightFieldItem();
      if(!onlyEqCondition){
        return false;
      }
      HRComplexObjConditionRow conditionRow = rel.getCondition().get(0);
      return conditionRow.getRightItem().endsWith('.' + pkName) && conditionRow.getLeftItem().equals(propName + ".id");
    }).map(HRComplexObjJoinRelation::getRelEntityAlias).findFirst().orElse(null);
  }

  /**
   * Returns the live list held by this instance, which keeps growing with later apply calls.
   */
  public List<HRComplexObjJoinRelation> getAddJoinRelationList(){
    return addJoinRelationList;
  }
}
