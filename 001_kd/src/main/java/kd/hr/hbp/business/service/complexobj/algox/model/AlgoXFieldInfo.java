/*
 * Wraps a complex-object field with the two names the algorithm engine needs. realFieldName is the
 * column read from the source, and algoXAlias is a dot-free code built by replaceAlgoxAlias. The
 * static factories differ only in how realFieldName is derived from the field's full path or
 * alias. mergeSelectFieldList turns several collections of these into one engine Field list,
 * keeping the first entry per algoXAlias. equals and hashCode use algoXAlias alone, so hash-based
 * collections collapse the same entries. selectAliasField and algoXAliasReturnAlias map engine
 * codes back to the original alias.
 */
package kd.hr.hbp.business.service.complexobj.algox.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.hr.hbp.business.service.complexobj.util.AlgoDataTypeTransUtil;
import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;

public class AlgoXFieldInfo implements Serializable {

    private static final long serialVersionUID = -1850613955835342929L;
    /**
     * Replacement tokens used by replaceAlgoxAlias for "δ", "." and "!" respectively;
     * algoXAliasReturnAlias swaps them back, so changing one changes every engine code built from
     * an alias.
     */
    public static final String ALGO_X_ALIAS_UNIQUE_CODE_SPLIT_SYMBOL = "_UNI_CODE_SPLIT_";
    public static final String ALGO_X_TRANSFER_ALIAS_SPLIT_SYMBOL = "_TRANSFER_ALIAS_SPLIT_";

    public static final String ALGO_X_DOT_REPLACE_SYMBOL = "_DOC_SPLIT_";
    public static final String AS = " as ";
    protected HRComplexObjFieldInfo fieldInfo;
    /**
     * 字段在Algox内原始字段名，ID_00001bigint,BOID_11,name,boid_22_company(calculate)
     */
    protected String realFieldName;

    /**
     * 字段在Algox内的代号，包含相对实体的路径关系，无点,相对路径中间用特殊符号连接
     * 比如：person.bascpt00_high字段在算法引擎内可以表示为 person_DOC_SPLIT_bascpt00_high
     */
    protected String algoXAlias;

    /**
     * Copied from fieldInfo.isDependField() at creation; stays false when fieldInfo is null or the
     * field was built by the string-based createCalculateFieldInfo.
     */
    protected boolean isDepend;

    public static AlgoXFieldInfo createMainFieldInfo(HRComplexObjFieldInfo fieldInfo) {
        // The real field name is the full path unchanged, e.g. "person.name" stays "person.name".
        return createMainFieldInfo(fieldInfo, AlgoXFieldInfo.replaceAlgoxAlias(fieldInfo.getAlias()), fieldInfo.getFullPath());
    }

    public static AlgoXFieldInfo createRelFieldInfo(HRComplexObjFieldInfo fieldInfo) {
        // The first path segment is stripped for the real name, so "person.name" becomes "name",
        // while the engine code is still derived from the alias.
        return createMainFieldInfo(fieldInfo, AlgoXFieldInfo.replaceAlgoxAlias(fieldInfo.getAlias()), replaceRealFieldName(fieldInfo.getFullPath()));
    }

    public static AlgoXFieldInfo createCalculateFieldInfo(HRComplexObjFieldInfo fieldInfo) {
        return createMainFieldInfo(fieldInfo, AlgoXFieldInfo.replaceAlgoxAlias(fieldInfo.getAlias()), fieldInfo.getFullPath());
    }

    public static AlgoXFieldInfo createPluginFieldInfo(HRComplexObjFieldInfo fieldInfo) {
        // The real name here is the raw alias, not a path.
        return createMainFieldInfo(fieldInfo, AlgoXFieldInfo.replaceAlgoxAlias(fieldInfo.getAlias()), fieldInfo.getAlias());
    }

    /**
     * Shared builder for the four public factories; isDepend is left false when fieldInfo is null.
     */
    private static AlgoXFieldInfo createMainFieldInfo(HRComplexObjFieldInfo fieldInfo,
                                                         String algoXAlias,String realFieldName) {
        AlgoXFieldInfo algoxFieldInfo = new AlgoXFieldInfo();
        algoxFieldInfo.fieldInfo = fieldInfo;
        algoxFieldInfo.algoXAlias = algoXAlias;
        algoxFieldInfo.realFieldName = realFieldName;
        if(fieldInfo !=null){
            algoxFieldInfo.isDepend = fieldInfo.isDependField();
        }
        return algoxFieldInfo;
    }

    /**
     * Builds a field from bare strings: algoxAlias is stored as given and is not passed through
     * replaceAlgoxAlias here.
     */
    public static AlgoXFieldInfo createCalculateFieldInfo(String fullPath, String alias,String algoxAlias) {
        AlgoXFieldInfo algoxFieldInfo = new AlgoXFieldInfo();
        algoxFieldInfo.fieldInfo = new HRComplexObjFieldInfo(fullPath,alias);
        algoxFieldInfo.algoXAlias = algoxAlias;
        algoxFieldInfo.realFieldName = fullPath;
        algoxFieldInfo.isDepend = false;
        return algoxFieldInfo;
    }

    /**
     * Replacements run in the order δ, dot, exclamation mark, e.g. "person.name" becomes
     * "person_DOC_SPLIT_name".
     */
    public static String replaceAlgoxAlias(String alias){
        return alias.replace("δ",ALGO_X_ALIAS_UNIQUE_CODE_SPLIT_SYMBOL)
                .replace(".",ALGO_X_DOT_REPLACE_SYMBOL).replace("!",ALGO_X_TRANSFER_ALIAS_SPLIT_SYMBOL);
    }

    /**
     * Reverses replaceAlgoxAlias token by token: "person_DOC_SPLIT_name" returns to "person.name".
     */
    public static String algoXAliasReturnAlias(String algoXAlias){
        return algoXAlias.replace(ALGO_X_ALIAS_UNIQUE_CODE_SPLIT_SYMBOL,"δ")
                .replace(ALGO_X_DOT_REPLACE_SYMBOL,".").replace(ALGO_X_TRANSFER_ALIAS_SPLIT_SYMBOL,"!");
    }

    /**
     * Drops everything up to and including the first dot: "a.b.c" gives "b.c"; with no dot indexOf
     * returns -1, so the whole string is returned.
     */
    public static String replaceRealFieldName(String fullPath){
        return fullPath.substring(fullPath.indexOf('.')+1);
    }

    @SafeVarargs
    public static List<Field> mergeSelectFieldList(Collection<AlgoXFieldInfo>... entityFieldInfoSets) {
        List<Field> fieldList = new ArrayList<>();
        Set<String> algoXAliasSet = new HashSet<>();
        // A null or empty varargs array yields an empty list.
        if (entityFieldInfoSets != null && entityFieldInfoSets.length > 0) {
            for (Collection<AlgoXFieldInfo> entityAlgoxFieldInfoSet : entityFieldInfoSets) {
                for (AlgoXFieldInfo algoxFieldInfo : entityAlgoxFieldInfoSet) {
                    // Only the first field seen for each algoXAlias is added, across the
                    // collections in argument order, so a later duplicate with a different real
                    // name is ignored.
                    if (!algoXAliasSet.contains(algoxFieldInfo.getAlgoXAlias())) {
                        HRComplexObjFieldInfo fieldInfo = algoxFieldInfo.fieldInfo;
                        DataType dataType = AlgoDataTypeTransUtil.getDataType(fieldInfo.getDataType());
                        fieldList.add(new Field(algoxFieldInfo.getRealFieldName(), algoxFieldInfo.getAlgoXAlias(), dataType, false));
                        algoXAliasSet.add(algoxFieldInfo.getAlgoXAlias());
                    }
                }
            }
        }
        return fieldList;
    }

    public String selectAliasField() {
        // Produces a select fragment such as "person_DOC_SPLIT_name as person.name", renaming the
        // engine column back to the field alias.
        return algoXAlias + AS + fieldInfo.getAlias();
    }

    public Field buildAlgoField() {
        DataType dataType = AlgoDataTypeTransUtil.getDataType(fieldInfo.getDataType());
        // Unlike mergeSelectFieldList, the engine code itself is the field name here, with no
        // separate source column.
        return new Field(algoXAlias, dataType);
    }

    public HRComplexObjFieldInfo getFieldInfo() {
        return fieldInfo;
    }

    public String getFullPath() {
        return fieldInfo.getFullPath();
    }

    public String getAlias() {
        return fieldInfo.getAlias();
    }

    public String getAlgoXAlias() {
        return algoXAlias;
    }

    public String getRealFieldName() {
        return realFieldName;
    }

    public boolean isDepend() {
        return isDepend;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        AlgoXFieldInfo that = (AlgoXFieldInfo) o;
        // Identity is the engine code only, matching the dedup rule in mergeSelectFieldList.
        return Objects.equals(algoXAlias, that.algoXAlias);
    }

    @Override
    public int hashCode() {
        return Objects.hash(algoXAlias);
    }

    @Override
    public String toString() {
        return "AlgoXFieldInfo{" +
                "fieldInfo=" + fieldInfo +
                ", realFieldName='" + realFieldName + '\'' +
                ", algoxAlias='" + algoXAlias + '\'' +
                '}';
    }
}
