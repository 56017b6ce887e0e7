/*
 * Builds current-entity objects from history objects and physically deletes records by
 * business-object ids. batchPhysicalDeletionDataHis first deletes history rows whose matching
 * field holds any of the given ids. When isMainPart is true, it then also deletes the
 * current-entity rows for those ids. genCurrentDynamicObject creates an empty object of the
 * current entity and copies the history object into it. During that copy it skips the keys from
 * getIgnoreKeysSet and renames keys through getTransKeyMap. Subclasses adjust this by overriding
 * getHisBoField, getSpecialIgnoreKeySet and getTransKeyMap, or by setting isMainPart.
 */
package kd.hr.hbp.business.history.service;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.history.util.HistoryEntityUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

public class CompositionAttachService extends AbstractAttachService {
  /**
   * Defaults to false, so physical deletion touches only history rows unless a subclass or caller
   * sets it to true.
   */
  protected Boolean isMainPart = false;

  public Boolean getIsMainPart() {
    return isMainPart;
  }

  public void setIsMainPart(final Boolean isMainPart) {
    this.isMainPart = isMainPart;
  }

  @Override
  public void batchPhysicalDeletionDataHis(final List<Long> boList, final String entityField) {
    final List<String> hisFieldsNameColl =
        HistoryEntityUtils.getFieldsNameList(this.hisServiceHelper.getEntityName());
    String hisFieldNameStr = "";
    // A non-empty getHisBoField result wins. Otherwise the field depends on whether the history
    // entity declares entityField: for example, "org" is used when declared and "bo" when not.
    hisFieldNameStr = getHisBoField();
    if (HRStringUtils.isEmpty(hisFieldNameStr)) {
      hisFieldNameStr = getFieldName(hisFieldsNameColl, entityField);
    }
    final QFilter boFieldFilter = new QFilter(hisFieldNameStr, "in", boList);
    this.hisServiceHelper.deleteByFilter(new QFilter[] {boFieldFilter});
    // Parts that are not the main part stop here, after removing only their history rows.
    if (!this.isMainPart) {
      return;
    }

    final List<String> fieldsNameList =
        HistoryEntityUtils.getFieldsNameList(this.serviceHelper.getEntityName());
    String fieldName = "";
    fieldName = getHisBoField();
    // Current rows are matched on their own id. Both the fallback "bo" and any overridden history
    // bo field become "id", while an entityField that the current entity declares is used as is.
    if (HRStringUtils.isEmpty(fieldName)) {
      fieldName = getFieldName(fieldsNameList, entityField);
      if (HRStringUtils.equals("bo", fieldName)) {
        fieldName = "id";
      }
    } else {
      fieldName = "id";
    }

    final QFilter idFilter = new QFilter(fieldName, "in", boList);
    this.serviceHelper.deleteByFilter(new QFilter[] {idFilter});
  }

  protected DynamicObject genCurrentDynamicObject(final String entityName,
      final DynamicObject hisDynamic) {
    String entityNameTmp = entityName;
    // With no entity name given, the current entity name is the history entity name minus its last
    // three characters; for example, "abcxyz" gives "abc". The history name must therefore have at
    // least three characters.
    if (HRStringUtils.isEmpty(entityNameTmp)) {
      final String hisEntityName = hisDynamic.getDataEntityType().getName();
      StringBuffer stringBuffer = new StringBuffer(hisEntityName);
      stringBuffer = stringBuffer.delete(stringBuffer.length() - 3, stringBuffer.length());
      entityNameTmp = stringBuffer.toString();
    }
    final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNameTmp);
    final DynamicObject dynamic = serviceHelper.generateEmptyDynamicObject();
    final Set<String> ignoreKeysSet = getIgnoreKeysSet();
    final Map<String, String> transKeyMap = getTransKeyMap();

    // The copy leaves out ignored keys and writes each source key in transKeyMap under its mapped
    // target name.
    HRDynamicObjectUtils.copy(hisDynamic, dynamic, ignoreKeysSet,
        transKeyMap);
    return dynamic;
  }

  /**
   * Returns a new set on each call, so callers may change it freely. The fixed lifecycle and
   * version keys are combined with whatever the subclass adds.
   */
  protected Set<String> getIgnoreKeysSet() {
    final Set<String> hashSet = new HashSet<>();
    hashSet.add("bsed");
    hashSet.add("bred");
    hashSet.add("bredt");
    hashSet.add("bsled");
    hashSet.add("brled");
    hashSet.add("brledt");
    hashSet.add("ce");
    hashSet.add("cedt");
    hashSet.add("lme");
    hashSet.add("lmedt");
    hashSet.add("ee");
    hashSet.add("eedt");
    hashSet.add("lee");
    hashSet.add("leedt");
    hashSet.add("de");
    hashSet.add("dedt");
    hashSet.add("lde");
    hashSet.add("ldedt");
    hashSet.add("datastatus");
    hashSet.add("islastversion");
    hashSet.add("isnewbo");
    hashSet.addAll(getSpecialIgnoreKeySet());
    return hashSet;
  }

  /**
   * Returning null or an empty string lets deletion pick the field from the entityField argument
   * instead.
   */
  protected String getHisBoField() {
    return null;
  }

  /**
   * Falls back to "bo" whenever the entity does not declare entityField, including when
   * entityField is null.
   */
  private String getFieldName(final List<String> fieldsNameColl, final String entityField) {
    String hisFieldNameStr;
    if (fieldsNameColl.contains(entityField)) {
      hisFieldNameStr = entityField;
    } else {
      hisFieldNameStr = "bo";
    }
    return hisFieldNameStr;
  }

  protected Set<String> getSpecialIgnoreKeySet() {
    return new HashSet<>();
  }

  protected Map<String, String> getTransKeyMap() {
    final Map<String, String> map = new HashMap<>();
    // 注意历史版本id与当前entity数据版本id不一致的问题
    map.put("id",
        this.versionIdFieldName.toLowerCase(Locale.ROOT));
    map.put("bsed",
        this.prepareEffectDateFieldName.toLowerCase(Locale.ROOT));
    return map;
  }

}
