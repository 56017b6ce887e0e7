/*
 * Supplies data to the formula editor. It fetches extension function tree items from the hrcs
 * service and turns parameter entry rows into ParamItem objects. It also builds the three keyword
 * sets the editor highlights. getEditorKey takes its item maps from the given dataMap or, when
 * that is empty, from the page cache. It then uses getItemTextFromMap to reduce each map's keys to
 * display text. Condition keywords come from fixed enum aliases, while calculation-item and
 * function keywords come from the data.
 */
package kd.hr.hbp.business.service.formula.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.hr.hbp.business.service.formula.entity.item.ParamItem;
import kd.hr.hbp.business.service.formula.entity.item.TreeNodeItem;
import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;
import kd.hr.hbp.business.service.formula.enums.FormulaKeyEnum;
import kd.hr.hbp.business.service.formula.enums.InvokeMethodEnum;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.cache.HRPageCache;

public class FormulaDataServiceHelper {

    /**
     * 根据业务应用编号获取扩展函数项
     */
    public static Optional<List<TreeNodeItem>> getFuncList(String bizAppNumber, Set<String> extFuncTypeNumbers, Set<String> extFuncTypeNames) {
        // Optional.of throws NullPointerException if the service returns null, so callers get
        // either a present Optional or an exception.
        return Optional.of(HRMServiceHelper.invokeHRMPService("hrcs",
                "IHRCSFunctionService",
                "getFunctionTreeItemByAppNumber", bizAppNumber, extFuncTypeNumbers, extFuncTypeNames));
    }

    /**
     * 将参数分录转换为参数项
     */
    public static List<ParamItem> getParamItems(DynamicObjectCollection entryList) {
        List<ParamItem> result = new ArrayList<>();
        // A null or empty collection yields an empty mutable list.
        if (entryList == null || entryList.size() == 0) {
            return result;
        }
        for (DynamicObject dynamicObject : entryList) {
            // One ParamItem is created per row, in entry order. The fourth constructor argument is
            // always left null here.
            result.add(new ParamItem(
                    dynamicObject.getString("paramdatatype"),
                    dynamicObject.getString("paramname"),
                    dynamicObject.getString("paramdesc"),
                    null
            ));
        }
        return result;
    }


    /**
     * An empty or null dataMap falls back to the page cache; if the cache has nothing, an empty
     * map is used.
     */
    public static Map<String, Object> getEditorKey(IFormView view, Map<String, Object> dataMap) {
        // A non-empty dataMap is used as given. The cached map under hbp_formula_cache_key is read
        // only when the caller passes nothing.
        if (dataMap == null || dataMap.size() == 0) {
            //获取缓存中的dataMap
            HRPageCache pageCache = new HRPageCache(view);
            dataMap = pageCache.get("hbp_formula_cache_key", Map.class);
            if (dataMap == null) {
                dataMap = new HashMap<>(16);
            }

        }

        // The result always holds exactly three keys, conditionKey, calItemKey and funcKey, each
        // mapping to a Set of strings.
        Map<String, Object> json = new HashMap<>(16);
        // 条件流程关键字
        Set<String> keyList = new HashSet<>(16);
        // Flow keywords, data type aliases, logical operators, other reserved words and the LENGTH
        // method alias all share the single conditionKey set.
        keyList.add(FormulaKeyEnum.IF.getAlias());
        keyList.add(FormulaKeyEnum.WHILE.getAlias());
        keyList.add(FormulaKeyEnum.ELSEIF.getAlias());
        keyList.add(FormulaKeyEnum.ELSE.getAlias());
        keyList.add(FormulaKeyEnum.THEN.getAlias());
        keyList.add(FormulaKeyEnum.LIKE.getAlias());
        keyList.add(FormulaKeyEnum.ENDIF.getAlias());
        keyList.add(FormulaKeyEnum.ENDWHILE.getAlias());

        keyList.add(DataTypeEnum.TEXT.getAlias());
        keyList.add(DataTypeEnum.NUM.getAlias());
        keyList.add(DataTypeEnum.INT.getAlias());
        keyList.add(DataTypeEnum.DATE.getAlias());
        keyList.add(DataTypeEnum.DATETIME.getAlias());
        keyList.add(DataTypeEnum.OBJECT.getAlias());
        keyList.add(DataTypeEnum.ARRAY_OBJECT.getAlias());

        keyList.add(FormulaKeyEnum.AND.getAlias());
        keyList.add(FormulaKeyEnum.OR.getAlias());
        keyList.add(FormulaKeyEnum.RESULT.getAlias());
        keyList.add(FormulaKeyEnum.NULL.getAlias());
        keyList.add(FormulaKeyEnum.EXIT.getAlias());
        keyList.add(InvokeMethodEnum.LENGTH.getAlias());
        keyList.add(FormulaKeyEnum.EXPORT.getAlias());
        json.put("conditionKey", keyList);


        // 计算项关键字
        keyList = new HashSet<>(16);
        keyList.addAll(getItemTextFromMap("formula_cal_item_map_cache_key", dataMap));
        json.put("calItemKey", keyList);

        // 方法关键字
        keyList = new HashSet<>(16);
        // Function names and data grade names are merged into one funcKey set.
        keyList.addAll(getItemTextFromMap("formula_fuc_map_cache_key", dataMap));
        keyList.addAll(getItemTextFromMap("formula_data_grade_map_cache_key", dataMap));
        json.put("funcKey", keyList);
        return json;
    }

    /**
     * Reads one entry of dataMap. A missing, non-map or empty value gives an empty set. Each key
     * containing both brackets is cut to the text between its first "[" and first "]", so "[Base
     * pay]" gives "Base pay". Other keys are kept whole, and duplicates collapse in the resulting
     * set.
     */
    public static Set<String> getItemTextFromMap(String itemName, Map<String, Object> dataMap) {
        Object result = dataMap.get(itemName);
        if (result instanceof Map) {
            Map<Object, Object> map = (Map<Object, Object>) result;
            if (map.size() == 0) {
                return new HashSet<>();
            }
            return map.keySet().stream().map(text -> {
                String str = String.valueOf(text);
                if (str.contains("[") && str.contains("]")) {
                    return str.substring(str.indexOf('[') + 1, str.indexOf(']'));
                } else {
                    return str;
                }
            }).collect(Collectors.toSet());
        } else {
            return new HashSet<>();
        }
    }
}
