/*
 * Builds the modal data preview. getContext turns the JSON selections of entities and fields into
 * a query context, getDataPreviewData runs the report query over a bounded range of rows and turns
 * every value into a string, and getDataPreviewShowParameter puts the field list and the rows into
 * the custom parameters of the "hbp_datapreview" form. Before the hand-over, id columns are
 * removed from the field list and the dots in field ids and row keys become '#', so both sides
 * keep using the same keys. The field maps and row maps passed in are changed in place.
 */
package kd.hr.hbp.business.service.labelandreport;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.inte.service.InteServiceImpl;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.service.complexobj.ReportQueryService;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.labelandreport.EntityRelationCommonBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.FieldTreeNode;
import kd.hr.hbp.common.model.complexobj.labelandreport.JoinEntityCommonBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.labelandreport.ComplexObjTransferUtil;

public class DataPreviewService {
    private static final Log LOGGER = LogFactory.getLog(DataPreviewService.class);

    public static FormShowParameter getDataPreviewShowParameter(HRComplexObjContext hrComplexObjContext,
                                                                List<Map<String, String>> fieldMapList) {
        // values
        List<Map<String, String>> dataPreviewData;
        // An empty field list skips the query, but formatData still runs on the empty rows.
        if (CollectionUtils.isEmpty(fieldMapList)) {
            dataPreviewData = Lists.newArrayList();
        } else {
            dataPreviewData = DataPreviewService.getDataPreviewData(hrComplexObjContext);
        }
        // This must run before the custom parameters are set, because it rewrites the ids and keys
        // of the same map instances in place.
        DataPreviewService.formatData(dataPreviewData, fieldMapList);

        // Logged after formatting, so the log shows the '#' keys and the list without id fields.
        LOGGER.info("fieldMap:{}", SerializationUtils.toJsonString(fieldMapList));
        LOGGER.info("dataPreviewData:{}", SerializationUtils.toJsonString(dataPreviewData));

        // 打开数据预览页面
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hbp_datapreview");

        // 模态展示
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // 字段列表 和 值列表
        showParameter.setCustomParam("fieldList", fieldMapList);
        showParameter.setCustomParam("values", dataPreviewData);
        return showParameter;
    }

    /**
     * 返回测试数据预览应该显示的字段列表
     *
     * @param queryFieldListStr 已选字段对应 json
     * @return 格式化之后的字段对应 json
     */
    @ExcludeFromJacocoGeneratedReport
    public static List<Map<String, String>> getDataPreviewField(String queryFieldListStr) {
        // 解析已选字段并组装出预览的字段
        List<FieldTreeNode> treeNodeList = JSON.parseArray(queryFieldListStr, FieldTreeNode.class);
        List<Map<String, String>> fieldList = Lists.newArrayListWithExpectedSize(treeNodeList.size());
        for (FieldTreeNode treeNode : treeNodeList) {
            // Nodes without an alias are skipped. Each node that is kept becomes id = alias, name
            // = localized name and type = value type.
            if (!HRStringUtils.isEmpty(treeNode.getFieldAlias())) {
                Map<String, String> map = Maps.newHashMapWithExpectedSize(16);
                map.put("id", treeNode.getFieldAlias());
                map.put("name", treeNode.getName().getLocaleValue());
                map.put("type", treeNode.getValueType());
                fieldList.add(map);
            }
        }
        return fieldList;
    }

    /**
     * 根据 json 组装出 HRComplexObjContext
     *
     * @param entityNodesStr json
     * @return HRComplexObjContext
     */
    @ExcludeFromJacocoGeneratedReport
    public static HRComplexObjContext getContext(String entityNodesStr, String queryFieldListStr, List<QFilter> qFilterList) {
        List<JoinEntityCommonBo> joinEntityCommonBoList = JSON.parseArray(entityNodesStr, JoinEntityCommonBo.class);
        List<FieldTreeNode> treeNodeList = JSON.parseArray(queryFieldListStr, FieldTreeNode.class);
        // Only join entities that carry a relation contribute to the relation list.
        List<EntityRelationCommonBo> entityRelationCommonBoList = joinEntityCommonBoList.stream().
                filter(joinEntityCommonBo -> joinEntityCommonBo.getEntityRelation() != null)
                .map(JoinEntityCommonBo::getEntityRelation)
                .collect(Collectors.toList());
        // Fields without an alias are left out, and only value type, name, path, entity number,
        // complex type and alias are copied into each query field.
        List<QueryFieldCommonBo> queryFieldCommonBoList = treeNodeList.stream()
                .filter(treeNode -> !HRStringUtils.isEmpty(treeNode.getFieldAlias()))
                .map(treeNode -> {
                    QueryFieldCommonBo queryFieldCommonBo = new QueryFieldCommonBo();
                    queryFieldCommonBo.setValueType(treeNode.getValueType());
                    queryFieldCommonBo.setFieldName(treeNode.getName());
                    queryFieldCommonBo.setFieldPath(treeNode.getFieldPath());
                    queryFieldCommonBo.setEntityNumber(treeNode.getEntityNumber());
                    queryFieldCommonBo.setComplexType(treeNode.getComplexType());
                    queryFieldCommonBo.setFieldAlias(treeNode.getFieldAlias());
                    return queryFieldCommonBo;
                })
                .collect(Collectors.toList());

        HRComplexObjContext hrComplexObjContext = ComplexObjTransferUtil.transferToComplexObjContext(joinEntityCommonBoList, queryFieldCommonBoList,
                entityRelationCommonBoList, qFilterList);
        // The transfer can return null, and in that case null is returned as it is. Otherwise
        // field transfer is switched off on the context.
        if (hrComplexObjContext != null) {
            hrComplexObjContext.setTransferField(false);
        }
        return hrComplexObjContext;
    }

    /**
     * 执行查询返回数据预览相关代码
     *
     * @param hrComplexObjContext hrComplexObjContext
     * @return List<Map>
     */
    public static List<Map<String, String>> getDataPreviewData(HRComplexObjContext hrComplexObjContext) {

        ReportQueryService reportQueryService = new ReportQueryService(hrComplexObjContext);
        // Requests rows with the arguments 0 and 500, which bounds the preview instead of loading
        // the whole result.
        List<Map<String, Object>> dataList = reportQueryService.queryMap(0, 500);

        List<Map<String, String>> previewDataList = Lists.newArrayListWithExpectedSize(dataList.size());
        InteServiceImpl service = new InteServiceImpl();
        // 获取当前用户配置的日期格式
        String dateFormat = service.getDateFormat(RequestContext.get().getCurrUserId());
        dataList.forEach(data -> {
            Map<String, String> previewDataMap = Maps.newHashMapWithExpectedSize(data.size());
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                // The primary key "id" and every foreign key column ending in ".id" are left out
                // of the rows, which matches what removeId does to the field list.
                if ("id".equals(key) || key.endsWith(".id")) {
                    continue;
                }
                String valueStr = formatData(value, dateFormat);
                previewDataMap.put(key, valueStr);
            }
            previewDataList.add(previewDataMap);
        });
        return previewDataList;
    }

    /**
     * 遍历查询结果集，对数据做一些格式化处理
     *
     * @param value       结果对象
     * @param dateFormat 时间字段的格式
     * @return 字符串对象
     */
    @ExcludeFromJacocoGeneratedReport
    private static String formatData(Object value, String dateFormat) {
        String valueStr;
        // Dates use the user's format. BigDecimal uses toPlainString, so 1E+3 shows as "1000".
        // Null becomes "", and any other value uses toString.
        if (value instanceof Date) {
            valueStr = HRDateTimeUtils.format((Date) value, dateFormat);
        } else if (value instanceof BigDecimal) {
            valueStr = ((BigDecimal) value).toPlainString();
        } else {
            valueStr = value == null ? "" : value.toString();
        }
        return valueStr;
    }

    private static void formatData(List<Map<String, String>> dataPreviewData, List<Map<String, String>> fieldMapList) {
        // removeId has to come first because it matches ids on ".id", and that suffix would be
        // gone once replaceDot has turned the dots into '#'.
        removeId(fieldMapList);
        replaceDot(dataPreviewData, fieldMapList);
    }

    /**
     * 如果id为主键字段或者外键字段，那么需要删除掉
     * @param fieldMapList fieldMapList
     */
    private static void removeId(List<Map<String, String>> fieldMapList) {
        // 删除无用的id字段
        List<Map<String, String>> removeList = Lists.newArrayListWithExpectedSize(fieldMapList.size());
        // Matches are collected first and removed afterwards, so the list is not changed while
        // forEach walks it. Every field map must have a non-null "id".
        fieldMapList.forEach(fieldMap ->{
            String id = fieldMap.get("id");
            if ("id".equals(id) || id.endsWith(".id")) {
                removeList.add(fieldMap);
            }
        });
        // removeAll compares maps with equals, so any map whose content equals a removed one is
        // removed as well.
        fieldMapList.removeAll(removeList);
    }

    /**
     * 将字段中的 . 替换为 #
     * @param dataPreviewData dataPreviewData
     * @param fieldMapList fieldMapList
     */
    private static void replaceDot(List<Map<String, String>> dataPreviewData, List<Map<String, String>> fieldMapList) {
        // 将字段中的 . 替换为 #
        dataPreviewData.forEach(dataMap -> {
            // A key cannot be renamed while its map is being iterated, so a new map is built first
            // and then copied back into the same instance that the caller holds. For example
            // "dept.name" becomes "dept#name".
            Map<String, String> newDataMap = Maps.newHashMapWithExpectedSize(dataMap.size());
            dataMap.forEach((key, value) ->{
                String newKey;
                if (key.contains(".")) {
                    newKey = key.replaceAll("\\.", "#");
                } else {
                    newKey = key;
                }
                newDataMap.put(newKey, value);
            });
            dataMap.clear();
            dataMap.putAll(newDataMap);
        });
        // Field ids get the same replacement so that each id in the field list matches its key in
        // the rows.
        fieldMapList.forEach(fieldMap ->{
            String newKey;
            if (fieldMap.get("id").contains(".") ) {
                newKey  = fieldMap.get("id").replaceAll("\\.", "#");
            } else {
                newKey = fieldMap.get("id");
            }
            fieldMap.put("id", newKey);
        });
    }
}
