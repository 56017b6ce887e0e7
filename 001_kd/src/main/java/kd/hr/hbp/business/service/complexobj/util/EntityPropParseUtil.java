/*
 * Resolves a dotted field path such as "creator.name" to the DynamicProperty it ends at, by
 * reading entity metadata and following base-data references into the referenced entity.
 * getDynamicProperty and getVirtDynamicProperty decide which entity the path starts from and strip
 * that entity prefix, then hand off to convertFullFieldName. convertFullFieldName looks up the
 * first segment and, for a base-data property or a base-data field inside an entry, calls itself
 * again with the remaining path on the referenced entity. Any exception during lookup is logged,
 * and the property found before the failure, possibly null, is returned.
 */
package kd.hr.hbp.business.service.complexobj.util;

import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

public class EntityPropParseUtil {

  private static final Log LOGGER = LogFactory.getLog(EntityPropParseUtil.class);

  private final MainEntityTypeUtil mainEntityTypeUtil = new MainEntityTypeUtil();

  // 从结果集中反序列化出来的属性值需要靠 FullFieldName 来找到动态属性值进行反序列化
  public DynamicProperty getDynamicProperty(String mainEntityNumber, Map<String, String> relEntityMap, String fullFieldName) {
    // The main entity is the default; it is replaced only when the path has at least two segments
    // and its first segment is a key of relEntityMap with a non-empty value. In that case the
    // first segment itself, not the mapped value, becomes the entity number.
    String entityNumber = mainEntityNumber;
    //取出真实entityNumber
    String[] fieldNameArr = fullFieldName.split("\\.");
    if (StringUtils.isNotEmpty(fieldNameArr[0]) && fieldNameArr.length > 1 && StringUtils.isNotEmpty(relEntityMap.get(fieldNameArr[0]))) {
      String entityNumberTmp = fieldNameArr[0] + ".";
      // The prefix sits at the start, so this drops it. For example, "emp.name" with "emp" in the
      // map becomes entity "emp" and path "name".
      fullFieldName = fullFieldName.substring(fullFieldName.indexOf(entityNumberTmp) + entityNumberTmp.length());
      entityNumber = fieldNameArr[0];
    }
    return convertFullFieldName(entityNumber, fullFieldName);
  }

  //取虚拟实体对象属性
  public DynamicProperty getVirtDynamicProperty(String fullFieldName) {
    //取出真实entityNumber
    String[] fieldNameArr = fullFieldName.split("\\.");
    if (StringUtils.isNotEmpty(fieldNameArr[0]) && fieldNameArr.length > 1) {
      String entityNumberTmp = fieldNameArr[0] + ".";
      fullFieldName = fullFieldName.substring(fullFieldName.indexOf(entityNumberTmp) + entityNumberTmp.length());
    }
    // The first segment is always passed as the entity. For a one-segment path like "x",
    // convertFullFieldName sees that "x" matches the entity and drops it, leaving no segments, so
    // null comes back.
    return convertFullFieldName(fieldNameArr[0], fullFieldName);
  }

  public DynamicProperty convertFullFieldName(String entityNumber, String fullFieldName) {
    // An empty or null path yields null before any metadata lookup.
    if (StringUtils.isEmpty(fullFieldName)) {
      return null;
    }
    String[] fieldNameArr = fullFieldName.split("\\.");
    if (null == entityNumber) {
      entityNumber = fieldNameArr[0];
    }
    // A leading segment equal to the entity number, ignoring case, is removed so lookups start at
    // the real field. A non-matching first segment is kept and treated as a field of the entity.
    if (StringUtils.isNotEmpty(fieldNameArr[0]) && fieldNameArr[0].equalsIgnoreCase(entityNumber)) {
      String[] fieldNameArrDest = new String[fieldNameArr.length - 1];
      System.arraycopy(fieldNameArr, 1, fieldNameArrDest, 0, fieldNameArr.length - 1);
      fieldNameArr = fieldNameArrDest;
    } else {
      entityNumber = StringUtils.isNotEmpty(entityNumber) ? entityNumber : fieldNameArr[0];
    }
    DynamicProperty property = null;
    try {
      MainEntityType mainEntityType = mainEntityTypeUtil.getMainEntityType(entityNumber);
      // An entity number the util cannot resolve ends the walk with null.
      if (mainEntityType == null) {
        return null;
      }
      if (fieldNameArr.length == 1) {
        property = mainEntityType.getProperty(fieldNameArr[0]);
      } else if (fieldNameArr.length > 1) {
        property = mainEntityType.getProperty(fieldNameArr[0]);
        String baseEntityId = getBaseEntityID(property);
        String preProperty = null;
        // If the first segment is an entry rather than base data, the second segment is looked up
        // inside that entry, and the prefix to strip covers both segments.
        if (null == baseEntityId && property instanceof EntryProp) {
          property = mainEntityType.getAllEntities().get(fieldNameArr[0]).getProperty(fieldNameArr[1]);
          baseEntityId = getBaseEntityID(property);
          preProperty = fieldNameArr[0] + "." + fieldNameArr[1] + ".";
        } else {
          preProperty = fieldNameArr[0] + ".";
        }
        if (StringUtils.isNotEmpty(baseEntityId)) {
          // Recursion continues only when a base entity id was found. Otherwise the first or
          // entry-level property is returned as is. Example: "creator.name", with creator a
          // BasedataProp of base entity E, becomes convertFullFieldName(E, "name").
          property = convertFullFieldName(baseEntityId, fullFieldName.substring(fullFieldName.indexOf(preProperty) + preProperty.length()));
        }
      }
    } catch (Exception ex) {
      LOGGER.error(ex);
    }
    return property;
  }

  /**
   * Returns null for any property that is neither BasedataProp nor MulBasedataProp, including
   * null, which stops the recursion in convertFullFieldName.
   */
  private String getBaseEntityID(DynamicProperty property) {
    String baseEntityId = null;
    if (property instanceof BasedataProp) {
      baseEntityId = ((BasedataProp) property).getBaseEntityId();
    } else if (property instanceof MulBasedataProp) {
      baseEntityId = ((MulBasedataProp) property).getBaseEntityId();
    }
    return baseEntityId;
  }



}
