/*
 * Reads a multi-entity import template by its number and derives per-entity settings from it.
 * Those settings are either the unique-value fields of each entity or the fields to select when
 * exporting one entity. Both public methods run the same query and walk the main entity template
 * plus each associated entry, keying results by business object number.
 * getSelectFieldsByTemplateCode then asks the metadata service for the export layout of the
 * template found for the given entity.
 */
package kd.hr.hbp.business.multimpt;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataService;
import kd.bos.service.metadata.export.ExportWriterFormat;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

public class MultiConfigService {

  /**
   * <pre>
   * 根据模板编码查询导入的对象
   * Key:实体名
   * Value:实体唯一值
   * </pre>
   */
  public static Map<String, Set<String>> queryMultiConfig(String templateCode) {
    Map<String, Set<String>> configMap = Maps.newHashMapWithExpectedSize(16);
    DynamicObject templateData = new HRBaseServiceHelper("hrcs_multientityimptmpl").queryOne(
        "mainentitytmpl,id,assocentitytmplentry.assocentitytmpl,assocentitytmplentry.entityuniqueval,mainentityuniqueval",
        new QFilter[]{new QFilter("number", QCP.equals, templateCode)});

    // An unknown template code yields an empty map, not null.
    if (Objects.isNull(templateData)) {
      return Maps.newHashMap();
    }

    DynamicObject mainEntityTmplDyo = templateData.getDynamicObject("mainentitytmpl");

    String mainBizObjNum = mainEntityTmplDyo.getString("bizobject.number");
    configMap.put(mainBizObjNum, splitUniqueVal(templateData.getString("mainentityuniqueval")));

    DynamicObjectCollection assocEntityTmplDyoColl = templateData.getDynamicObjectCollection(
        "assocentitytmplentry");

    // Entries sharing a business object number overwrite earlier ones, so the last entry's unique
    // values win.
    for (DynamicObject dynamicObject : assocEntityTmplDyoColl) {
      DynamicObject assocEntityTmplDyo = dynamicObject.getDynamicObject("assocentitytmpl");
      String assocBizObjNum = assocEntityTmplDyo.getString("bizobject.number");
      configMap.put(assocBizObjNum, splitUniqueVal(dynamicObject.getString("entityuniqueval")));
    }

    return configMap;
  }

  private static Set<String> splitUniqueVal(String splitString) {
    Set<String> splitSet = Sets.newHashSetWithExpectedSize(16);
    if (HRStringUtils.isEmpty(splitString)) {
      return splitSet;
    }
    // Empty pieces are dropped and duplicates merge, so "a,,b,a" gives {a, b}. Pieces are not
    // trimmed, so " b" stays distinct from "b".
    String[] split = splitString.split(",");
    splitSet = Arrays.stream(split).filter(HRStringUtils::isNotEmpty).collect(Collectors.toSet());

    return splitSet;
  }

  public static String getSelectFieldsByTemplateCode(String templateCode, String entityId) {
    // Maps each business object number to the primary key of that entity's template.
    Map<String, Long> configMap = Maps.newHashMapWithExpectedSize(16);
    DynamicObject templateData = new HRBaseServiceHelper("hrcs_multientityimptmpl").queryOne(
        "mainentitytmpl,id,assocentitytmplentry.assocentitytmpl,assocentitytmplentry.entityuniqueval,mainentityuniqueval",
        new QFilter[]{new QFilter("number", QCP.equals, templateCode)});

    // An unknown template code yields an empty field list.
    if (Objects.isNull(templateData)) {
      return "";
    }

    DynamicObject mainEntityTmplDyo = templateData.getDynamicObject("mainentitytmpl");

    String mainBizObjNum = mainEntityTmplDyo.getString("bizobject.number");
    configMap.put(mainBizObjNum, (Long) mainEntityTmplDyo.getPkValue());

    DynamicObjectCollection assocEntityTmplDyoColl = templateData.getDynamicObjectCollection(
        "assocentitytmplentry");

    for (DynamicObject dynamicObject : assocEntityTmplDyoColl) {
      DynamicObject assocEntityTmplDyo = dynamicObject.getDynamicObject("assocentitytmpl");
      String assocBizObjNum = assocEntityTmplDyo.getString("bizobject.number");
      configMap.put(assocBizObjNum, (Long) dynamicObject.getDynamicObject("assocentitytmpl")
          .getPkValue());
    }
    // entityId must be one of the template's business object numbers, because the Long found here
    // is unboxed into loadExportFormat's long parameter. The returned format list must also be
    // non-empty.
    List<ExportWriterFormat> formats = loadExportFormat(entityId, configMap.get(entityId));
    List<String> fields = Lists.newArrayListWithCapacity(16);
    fields.addAll(formats.get(0).fields);
    if (formats.get(0).next.size() > 0) {
      //只处理一层关联实体
      ExportWriterFormat exportWriterFormat = formats.get(0).next.get(0);
      // A nested field is qualified with the nested format's name unless it already contains that
      // name: with name "entry", "qty" becomes "entry.qty" while "entry.qty" is kept as is.
      exportWriterFormat.fields.forEach(f -> {
        if (f.contains(exportWriterFormat.name)) {
          fields.add(f);
        } else {
          fields.add(exportWriterFormat.name + "." + f);
        }
      });
    }
    // The HashSet removes duplicate fields but also drops their order, so the order in the joined
    // string is not fixed.
    return String.join(",", Sets.newHashSet(fields));
  }

  private static List<ExportWriterFormat> loadExportFormat(String entityNumber, long templateId) {
    MetadataService metaService = ServiceFactory.getService(MetadataService.class);
    // The metadata service returns the export writer layout as JSON, which is parsed into
    // ExportWriterFormat objects whose next lists hold nested formats.
    String formatJson = metaService.getExportWriter(entityNumber, templateId, null, null);
    return JSONObject.parseArray(formatJson, ExportWriterFormat.class);
  }


}
