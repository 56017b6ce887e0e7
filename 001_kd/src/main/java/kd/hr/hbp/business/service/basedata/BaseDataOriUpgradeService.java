/*
 * Static helpers that turn database rows into comma-joined strings that can be compared with
 * standard data. queryDbPresetData reads the rows flagged FISSYSPRESET='1', with columns in the
 * given field order. resetMulLangField then overwrites the multilingual columns with zh_CN values
 * from the table's "_L" companion, fetched by queryDbMulData, and queryMulBDTableData groups the
 * multi-basedata child ids per FID. The constants name the keys of the standard JSON and the table
 * holding it.
 */
package kd.hr.hbp.business.service.basedata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 针对基础数据预置数据的迁移处理
 */
public class BaseDataOriUpgradeService {

    /** json中表名key */
    public static final String KEY_TABLENAME = "TABLE_NAME";
    /** json中字段key */
    public static final String KEY_FIELDS = "TABLE_FIELDS";
    /** json中数据key */
    public static final String KEY_DATA = "DATALIST";
    /** json中多基础数据key */
    public static final String KEY_MULBASEDATA = "MUL_TABLE_DATA";

    /**
     * Key for the comma-joined multilingual field names; each of them must also appear in
     * TABLE_FIELDS, because resetMulLangField locates them there.
     */
    public static final String KEY_MULLANGFIELDS = "MULLANG_TABLE_FIELDS";

    /**
     * Table whose FJSONDATA column, looked up by FID, holds the standard JSON.
     */
    public static final String TABLE_ORIUPCOMPDATA = "T_HBSS_ORIUPCOMPDATA";

    /**
     * 根据当前表实体的pk值从多基础数据表中查询FID、FBASEDATAID字段值
     *
     * @param dbRoute  租户数据库路由
     * @param pkS      表实体pk集合
     * @param mulBDTable 待比较的多基础数据表名
     * @return Map
     */
    public static Map<String, String> queryMulBDTableData(DBRoute dbRoute, Set<String> pkS, String mulBDTable) {
        // 查询多基础数据，按FID聚合FBASEDATAID（逗号分隔）
        if (pkS.isEmpty()) {
            // An empty pk set returns an empty map without querying, so no empty IN list is ever
            // built.
            return new HashMap<>(16);
        }
        String mulQuerySql = "SELECT FID,FBASEDATAID FROM " + mulBDTable + " WHERE FID IN (" + String.join(",", pkS) + ")";
        return HRDBUtil.query(dbRoute, mulQuerySql, null, rs -> {
            List<Map<String, String>> tmpDataList = new ArrayList<>(10);
            while (rs.next()) {
                Map<String, String> map = new HashMap<>(16);
                map.put("FID", rs.getString("FID"));
                map.put("FBASEDATAID", rs.getString("FBASEDATAID"));
                tmpDataList.add(map);
            }
            // Example: rows (100,7), (100,8) and (101,9) give {100:"7,8", 101:"9"}; a FID with no
            // child rows is absent, which the caller treats as null.
            return tmpDataList.stream().collect(
                    Collectors.groupingBy(data -> data.get("FID"), Collectors.mapping(data -> data.get("FBASEDATAID"), Collectors.joining(","))));
        });
    }

    /**
     * 根据表名、字段列表查询系统预置数据
     *
     * @param dbRoute 租户数据库路由
     * @param tableName   表名
     * @param fields   数据库字段
     * @return List
     */
    public static List<String> queryDbPresetData(DBRoute dbRoute, String tableName, String fields) {
        // Only rows flagged as system preset are returned, one comma-joined string per row in the
        // order of fields.
        String queryDataSql = " SELECT " + fields + " FROM " + tableName + " WHERE FISSYSPRESET = '1' ";
        String[] fieldArr = fields.split(",");
        return HRDBUtil.query(dbRoute, queryDataSql, null, rs -> {
            List<String> tmpDataList = new ArrayList<>(10);
            while (rs.next()) {
                StringBuilder dataStr = new StringBuilder();
                for (int i = 0; i < fieldArr.length; i++) {
                    String cellVal = rs.getString(fieldArr[i]);
                    // A single space replaces an empty string so that later splits keep trailing
                    // empty columns; a null cell is appended as the text "null".
                    if ("".equals(cellVal)) {
                        cellVal = " ";
                    }
                    dataStr.append(cellVal).append(',');
                }
                dataStr.deleteCharAt(dataStr.length() - 1);
                tmpDataList.add(dataStr.toString()); }
            return tmpDataList; }); }

    /**
     * 根据表名、多语字段、pk集合，从多语表中查询出指定语言的某些字段值
     *
     * @param tableName 表名
     * @param fields   多语言字段
     * @param pkS      数据表pk集合
     * @return Map
     */
    private static Map<String, String> queryDbMulData(DBRoute dbRoute, String tableName, String fields, Set<String> pkS) {
        if (pkS.isEmpty()) {
            return new HashMap<>(16);
        }
        // Reads only the zh_CN rows of the companion table named tableName plus "_L"; the result
        // is keyed by FID, so a later row with the same FID overwrites an earlier one.
        String queryDataSql = " SELECT FID," + fields + " FROM " + tableName + "_L WHERE FID IN (" + String.join(",", pkS) + ") AND FLOCALEID = 'zh_CN' ";
        String[] fieldArr = fields.split(",");
        return HRDBUtil.query(dbRoute, queryDataSql, null, rs -> {
            Map<String, String> tmpDataMap = new HashMap<>(16);
            while (rs.next()) {
                StringBuilder dataStr = new StringBuilder();
                for (int i = 0; i < fieldArr.length; i++) {
                    String cellVal = rs.getString(fieldArr[i]);
                    if ("".equals(cellVal)) {
                        cellVal = " ";
                    }
                    dataStr.append(cellVal).append(',');
                }
                dataStr.deleteCharAt(dataStr.length() - 1);
                tmpDataMap.put(rs.getString("FID"), dataStr.toString());
            }
            return tmpDataMap;
        });
    }

    /**
     * 将数据库记录中的多语字段替换为指定语言（zh_CN）的多语表值，方便下面的校验
     *
     * @param tableName  表名
     * @param mulFields  多语言字段
     * @param dataList 数据列表
     * @return List
     */
    public static List<String> resetMulLangField(DBRoute dbRoute, String mulFields, String tableName, String[] fieldArr, List<String> dataList) {
        // Example: with fields [FID,FNUMBER,FNAME], mulFields "FNAME", the row "100,N1,old" and a
        // zh_CN value "new", the result is "100,N1,new".
        int idIndex = getIndex(fieldArr, "FID");
        Set<String> pkS = dataList.stream().map(data -> data.split(",")).map(data -> data[idIndex]).collect(Collectors.toSet());
        // 查询多语字段指定语言值
        Map<String, String> dbMulDataMap = BaseDataOriUpgradeService.queryDbMulData(dbRoute, tableName, mulFields, pkS);
        String[] mulFieldArr = mulFields.split(",");
        List<String> dataCopyList = new ArrayList<>(dataList.size());
        // 如果多语值没有则沿用主表字段的数据，否则以多语字段值补充数据库数据
        for (String dataStr : dataList) {
            String[] dataArr = dataStr.split(",");
            String pk = dataArr[idIndex];
            String mulDataStr = dbMulDataMap.get(pk);
            // Rows without a zh_CN value keep their main-table values unchanged.
            if (HRStringUtils.isEmpty(mulDataStr)) {
                dataCopyList.add(dataStr);
                continue;
            }
            // 拿到多语定义字段指定语言的所有多语数据
            String[] mulDataArr = mulDataStr.split(",");
            // 替换
            for (int i = 0; i < mulFieldArr.length; i++) {
                String mulField = mulFieldArr[i];
                // 获取多语字段在field中的位置
                int dataIndx = getIndex(fieldArr, mulField);
                // 将库中指定语言的多语字段值覆盖到dataArr中对应位置
                dataArr[dataIndx] = mulDataArr[i];
            }
            dataStr = String.join(",", dataArr);
            dataCopyList.add(dataStr);
        }
        return dataCopyList;
    }

    public static DBRoute getDBRoute(String dbKey) {
        try {
            // Any failure from DBRoute.of is turned into KDBizException naming the key.
            return DBRoute.of(dbKey);
        } catch (Exception e) {
            throw new KDBizException("dbKey error:" + dbKey);
        }
    }

    /**
     * Linear, case-sensitive scan that returns the first exact match.
     */
    public static int getIndex(String[] arr, String item) {
        // 找到字段在arr数组中的位置，不存在返回-1
        for (int i = 0; i < arr.length; i++) {
            if (arr[i].equals(item)) {
                return i;
            }
        }
        return -1;
    }

}
