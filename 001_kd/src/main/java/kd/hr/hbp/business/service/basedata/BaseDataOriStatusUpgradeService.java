/*
 * Recomputes the FORISTATUS flag of system-preset rows by comparing them with standard data stored
 * as JSON. upgrade loads a list of per-table entries by id, and for each entry
 * updateSingleTableOriStatus reads the preset rows through BaseDataOriUpgradeService and overlays
 * their zh_CN multilingual values. It then matches each row to the standard row with the same FID
 * and compares them field by field, then compares their multi-basedata children. Differing rows
 * get '1', matching rows get '0', and the returned text logs the ids per table.
 */
package kd.hr.hbp.business.service.basedata;

import com.google.common.collect.Sets;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRStringUtils;

public class BaseDataOriStatusUpgradeService {

    /**
     * Folder under the classpath root that readJsonFile(String, Class) reads from; the setter can
     * change it.
     */
    private String jsonDataFolder = "bdupgrade";

    /**
     * Tables are handled in list order, and each table's UPDATE statements are issued before the
     * next table is read; an empty or missing JSON record raises KDBizException before any update.
     */
    public String upgrade(String dbKey, Long oriUpCompDataPk) {
        DBRoute dbRoute = BaseDataOriUpgradeService.getDBRoute(dbKey);
        String jsonStr = readJsonFile(oriUpCompDataPk);
        if (HRStringUtils.isEmpty(jsonStr)) {
            throw new KDBizException("t_hbss_oriupcompdata not exists data : " + oriUpCompDataPk);
        }
        // Each map holds the table name, the comma-joined field list and the data rows, and
        // optionally the multilingual fields and the multi-basedata table names; each such table
        // name is also a key to its own FID-to-values map, which existMulBDDataIsDiff reads.
        List<Map<String, Object>> upgradeCompDataList = SerializationUtils.fromJsonStringToList(jsonStr, Map.class);
        StringBuilder updateLog = new StringBuilder();
        for (Map<String, Object> singleTbCompData : upgradeCompDataList) {
            StringBuilder singleUpLog = updateSingleTableOriStatus(dbRoute, singleTbCompData);
            updateLog.append(singleUpLog);
        }
        return updateLog.toString();
    }

    private StringBuilder updateSingleTableOriStatus(DBRoute dbRoute, Map<String, Object> singleTbCompData) {
        StringBuilder updateLog = new StringBuilder();
        // 获取单个表标准数据中的表名
        String tableName = (String) singleTbCompData.get(BaseDataOriUpgradeService.KEY_TABLENAME);
        // 获取标准数据中的字段列表
        String fields = (String) singleTbCompData.get(BaseDataOriUpgradeService.KEY_FIELDS);
        // 查询数据库中的预置数据列表
        List<String> dbDataList = BaseDataOriUpgradeService.queryDbPresetData(dbRoute, tableName, fields);
        // This field order fixes the column positions of both the database rows and the standard
        // rows, so Arrays.equals only works if the standard rows were written in the same order.
        String[] fieldArr = fields.split(",");
        String mulFields = (String) singleTbCompData.get(BaseDataOriUpgradeService.KEY_MULLANGFIELDS);
        if (mulFields != null) {
            // 处理库中的多语字段安装指定语种修改一遍
            dbDataList = BaseDataOriUpgradeService.resetMulLangField(dbRoute, mulFields, tableName, fieldArr, dbDataList);
        }
        // FID must be one of the fields, because every row is keyed by the value at this position.
        int idIndex = BaseDataOriUpgradeService.getIndex(fieldArr, "FID");

        // 获取json标准数据中的原地数据集合
        List<String> compDataList = (List<String>) singleTbCompData.get(BaseDataOriUpgradeService.KEY_DATA);
        // 将json标准数据中的原地数据集合转map格式，key为FID，value对应FID所在的原地数据行
        Map<String, String[]> jsonDataMap = compDataList.stream()
                .map(data -> data.split(",")).collect(Collectors.toMap(data -> data[idIndex], Function.identity()));

        // 获取多基础数据的集合，整理为一个以多基础数据表名为key，FID到多基础数据（逗号分隔）的map为value的结构，或者为null（说明无多基础数据）
        Object mulBDTabObj = singleTbCompData.get(BaseDataOriUpgradeService.KEY_MULBASEDATA);
        Map<String, Map<String, String>> mulBDDataMap = null;
        if (mulBDTabObj != null) {
            // 查询当前表对应的多基础数据存在的记录
            mulBDDataMap = new HashMap<>(16);
            List<String> mulBDTableList = (List<String>) mulBDTabObj;
            // 拿出当前表预置数据的所有pk集合（用于查询库中对应的多基础数据）
            Set<String> pkS = dbDataList.stream().map(data -> data.split(",")).map(data -> data[idIndex]).collect(Collectors.toSet());
            // Each multi-basedata table is queried once for all preset pks of this table, not once
            // per row.
            for (String mulBDTable : mulBDTableList) {
                // 获取表中当前pk对应的基础数据字段值
                Map<String, String> mulDataMap = BaseDataOriUpgradeService.queryMulBDTableData(dbRoute, pkS, mulBDTable);
                mulBDDataMap.put(mulBDTable, mulDataMap);
            }
        }
        // 标准原地数据不一致的pk值
        Set<String> modifiedPks = Sets.newHashSetWithExpectedSize(16);
        // 标准原地数据一致的pk值
        Set<String> unModifiedPks = Sets.newHashSetWithExpectedSize(16);

        // 遍历DB中预置数据，找到标准数据中同pk记录，以pk为维度做数据比较
        for (String dbDataStr : dbDataList) {
            // Empty cells were read as a single space, so split keeps trailing empty columns and
            // the array length still equals the field count.
            String[] dbDataArr = dbDataStr.split(",");
            // 获取pk值
            String dataPkStr = dbDataArr[idIndex];
            // 从标准数据中获取对应pk的记录，标准记录存在则进行比较
            String[] jsonDataArr = jsonDataMap.get(dataPkStr);
            // Preset rows with no standard row of the same FID fall into neither set, so their
            // FORISTATUS is not touched.
            if (jsonDataArr == null)
                continue;

            // 校验库中预置数据与标准数据是否一致
            boolean dataDiff = false;
            // 判断库中预置数据与标准数据是否一致（全量比较基础数据）
            if (Arrays.equals(dbDataArr, jsonDataArr)) {
                // Multi-basedata is only checked when the main columns already match; a
                // main-column difference marks the pk as modified on its own.
                if (mulBDDataMap != null) {
                    // 判断多基础数据是否不一致
                    dataDiff = existMulBDDataIsDiff(singleTbCompData, mulBDDataMap, dataPkStr);
                }
            } else
                dataDiff = true;

            // Example: database row "100,A,B" against standard "100,A,C" differs, so pk 100 goes
            // to modifiedPks and is set to '1'.
            if (dataDiff)
                modifiedPks.add(dataPkStr);
            else unModifiedPks.add(dataPkStr);
        }

        if (modifiedPks.size() > 0) {
            // One statement per status covers all pks of the table; the log line reads like
            // "T_X:[100,101] foristatus->1;" followed by a newline.
            String ori1UpdateSql = "UPDATE " + tableName + " SET FORISTATUS = '1' WHERE FID IN (" + String.join(",", modifiedPks) + ")";
            updateLog.append(tableName).append(":[").append(String.join(",", modifiedPks)).append("] foristatus->1").append(";\n");
            DB.update(dbRoute, ori1UpdateSql);
        }

        if (unModifiedPks.size() > 0) {
            // Rows identical to the standard, including their multi-basedata, are reset to '0'.
            String ori0UpdateSql = "UPDATE " + tableName + " SET FORISTATUS = '0' WHERE FID IN (" + String.join(",", unModifiedPks) + ")";
            updateLog.append(tableName).append(":[").append(String.join(",", unModifiedPks)).append("] foristatus->0").append(";\n");
            DB.update(dbRoute, ori0UpdateSql);
        }

        return updateLog;
    }

    /**
     * Returns true at the first multi-basedata table whose standard value and database value for
     * this pk differ as unordered lists. A table with no standard map in singleTbCompData is
     * skipped. Both values absent counts as equal, and only one of them absent counts as a
     * difference.
     */
    private boolean existMulBDDataIsDiff(Map<String, Object> singleTbCompData, Map<String, Map<String, String>> mulBDDataMap, String dataPkStr) {
        for (Map.Entry<String, Map<String, String>> entry : mulBDDataMap.entrySet()) {
            String mulDBTable = entry.getKey();
            // 当前多基础数据字段的标准数据
            Object standardMulBDDataObj = singleTbCompData.get(mulDBTable);
            if (standardMulBDDataObj != null) {
                Map<String, String> standardMulBDDataMap = (Map<String, String>) standardMulBDDataObj;
                // 从当前表下已存再的多基础多字段中获取标准数据
                String standardMulBDDatas = standardMulBDDataMap.get(dataPkStr);
                // 当前用户表实体下的多基础数据
                String dbMulBDDatas = entry.getValue().get(dataPkStr);

                if (standardMulBDDatas != null && dbMulBDDatas != null) {
                    String[] jsonMulDataArr = standardMulBDDatas.split(",");
                    String[] dbMulDataArr = dbMulBDDatas.split(",");

                    // Sorting makes the order irrelevant: "3,1,2" and "1,2,3" both become [1,2,3]
                    // and compare equal, which is needed because the grouped ids arrive in
                    // result-set order.
                    List<String> dbMulDataList = Arrays.stream(dbMulDataArr).sorted().collect(Collectors.toList());
                    List<String> jsonMulDataList = Arrays.stream(jsonMulDataArr).sorted().collect(Collectors.toList());
                    // 判断数据库的多基础数据中的值是否与json中同字段同pk的值一致
                    if (!jsonMulDataList.equals(dbMulDataList)) {
                        return true;
                    }
                } else if (standardMulBDDatas == null && dbMulBDDatas == null) {
                    continue;
                } else
                    return true;
            }
        }
        return false;
    }

    /**
     * 从临时表中读json数据
     *
     * @param oriUpCompDataPk
     * @return 数据json字符串
     */
    protected String readJsonFile(Long oriUpCompDataPk) {
        // The record is always read through the "hmp" route, whatever dbKey was given to upgrade;
        // no matching row gives null.
        String sql = "SELECT FJSONDATA FROM " + BaseDataOriUpgradeService.TABLE_ORIUPCOMPDATA + " WHERE FID = ?";
        return HRDBUtil.query(DBRoute.of("hmp"), sql, new Object[] {
                oriUpCompDataPk
        }, rs -> {
            if (rs.next()) {
                return rs.getString("FJSONDATA");
            }
            return null;
        });

    }

    /**
     * 读json文件
     *
     * @param jsonFileName json文件名
     * @param clazz        clazz
     * @return 文件解析后的json字符串
     */
    protected String readJsonFile(String jsonFileName, Class clazz) {

        // Example: the default folder and the name "x" give "/bdupgrade/x.json", and the leading
        // slash resolves it from the classpath root.
        String fileUrl = "/" + getJsonDataFolder() + "/" + jsonFileName + ".json";
        try (InputStream inputStream = clazz.getResourceAsStream(fileUrl);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            // Copies the stream in 1024-byte chunks until read returns -1.
            byte[] bytes = new byte[1024];
            int len;
            while ((len = inputStream.read(bytes)) != -1) {
                outputStream.write(bytes, 0, len);
            }
            inputStream.close();
            // ByteArrayOutputStream.toString() decodes with the platform default charset.
            return outputStream.toString();
        } catch (IOException ignored) {
            // Any I/O failure is rethrown as KDBizException naming the resource path.
            throw new KDBizException("json file read fail:" + fileUrl);
        }
    }

    public String getJsonDataFolder() {
        return jsonDataFolder;
    }

    public void setJsonDataFolder(String jsonDataFolder) {
        this.jsonDataFolder = jsonDataFolder;
    }

}
