/*
 * Gathers AlgoX field information for the context's group fields. Construction runs init, which
 * creates an ordered map for each join relation's related-entity alias and then passes those maps,
 * the main-entity map and the group fields to the shared AlgoXParser. The getters read the group
 * fields again. They resolve fields of type "2" or "3" through getCalculateFieldInfo and type "4"
 * through getPluginFieldInfo, returning either lists deduplicated by AlgoX alias or maps keyed by
 * the field alias.
 */
package kd.hr.hbp.business.service.complexobj.algox.parser.specific;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Field;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.complexobj.algox.model.AlgoXFieldInfo;
import kd.hr.hbp.business.service.complexobj.algox.parser.AlgoXParser;
import kd.hr.hbp.business.service.complexobj.algox.parser.IAlgoXParser;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;
import kd.hr.hbp.common.model.complexobj.HRComplexObjJoinRelation;

public class AlgoXDimFieldParser implements IAlgoXParser {

    private static final long serialVersionUID = 4150472841524338118L;

    /**
     * 主实体字段信息
     * {字段别名, algoX字段信息}
     */
    private final Map<String, AlgoXFieldInfo> mainEntityAlgoxFieldInfoMap = new LinkedHashMap<>();

    /**
     * 附加实体/计算字段 字段信息
     * {实体别名}
     * {字段别名, algoX字段信息}
     */
    private final Map<String, Map<String, AlgoXFieldInfo>> relEntityAliasFieldInfoMap = new HashMap<>();


    private final HRComplexObjContext context;

    private final AlgoXParser algoxParser;

    public AlgoXDimFieldParser(HRComplexObjContext context, AlgoXParser algoxParser) {
        this.context = context;
        this.algoxParser = algoxParser;
        init();
    }

    /**
     * final, so the constructor's call cannot reach a subclass override. The related-entity maps
     * are created before parseDim, so they exist when they are handed to the AlgoXParser.
     */
    @Override
    public final void init() {
        List<HRComplexObjJoinRelation> joinRelationList = context.getJoinRelationList();
        if (!CollectionUtils.isEmpty(joinRelationList)) {
            // Each map is a LinkedHashMap, so its fields keep insertion order.
            joinRelationList.forEach(joinRelation -> relEntityAliasFieldInfoMap.put(joinRelation.getRelEntityAlias(), new LinkedHashMap<>()));
        }
        parseDim();
    }

    private void parseDim() {
        List<HRComplexObjFieldInfo> groupFieldList = context.getGroupFieldList();
        // With no group fields, parseDim adds nothing, and both maps keep only what the loop above
        // created.
        if (!CollectionUtils.isEmpty(groupFieldList)) {
            algoxParser.parseAndAddEntityFieldInfo(groupFieldList, relEntityAliasFieldInfoMap, mainEntityAlgoxFieldInfoMap);
        }
    }

    /**
     * Builds AlgoX Field objects for group fields of type "2" or "3" plus the fields in their
     * reference alias sets. The set of AlgoX aliases drops duplicates, so two group fields with
     * the same AlgoX alias give a single Field. References are added only when their owning field
     * was newly added; if the owner has no calculate info or is a duplicate, its references are
     * skipped.
     */
    public List<Field> getDimCalculateFieldList() {
        List<Field> fieldList = new ArrayList<>();
        Set<String> calculateFieldSet = new HashSet<>();

        List<HRComplexObjFieldInfo> complexObjFieldInfoList = context.getGroupFieldList();

        //需要提取并计算的字段
        for (HRComplexObjFieldInfo complexObjFieldInfo : complexObjFieldInfoList) {
            if (!"2".equals(complexObjFieldInfo.getFieldType()) &&
                    !"3".equals(complexObjFieldInfo.getFieldType())) {
                continue;
            }
            String alias = complexObjFieldInfo.getAlias();
            AlgoXFieldInfo calculateFieldInfo = algoxParser.getCalculateFieldInfo(alias);

            if (calculateFieldInfo != null && calculateFieldSet.add(calculateFieldInfo.getAlgoXAlias())) {
                fieldList.add(calculateFieldInfo.buildAlgoField());

                //需要提取主实体字段，用于计算
                Set<String> refFieldAliasSet = complexObjFieldInfo.getRefFieldAliasSet();
                if (refFieldAliasSet != null) {
                    for (String refFieldAlias : refFieldAliasSet) {
                        AlgoXFieldInfo refCalFieldInfo = algoxParser.getCalculateFieldInfo(refFieldAlias);
                        if (refCalFieldInfo != null && calculateFieldSet.add(refCalFieldInfo.getAlgoXAlias())) {
                            fieldList.add(refCalFieldInfo.buildAlgoField());
                        }
                    }
                }
            }
        }
        return fieldList;
    }

    public List<AlgoXFieldInfo> getDimPluginFieldInfoList() {
        List<HRComplexObjFieldInfo> complexObjFieldInfoList = context.getGroupFieldList();
        // Same pattern for type "4": the first plugin info per AlgoX alias is kept, and null
        // results are skipped.
        List<AlgoXFieldInfo> fieldInfos = Lists.newArrayListWithExpectedSize(complexObjFieldInfoList.size());
        Set<String> pluginFieldSet = new HashSet<>();

        for (HRComplexObjFieldInfo complexObjFieldInfo : complexObjFieldInfoList) {
            if ("4".equals(complexObjFieldInfo.getFieldType())) {
                String alias = complexObjFieldInfo.getAlias();
                AlgoXFieldInfo pluginFieldInfo = algoxParser.getPluginFieldInfo(alias);
                if (pluginFieldInfo != null && pluginFieldSet.add(pluginFieldInfo.getAlgoXAlias())) {
                    fieldInfos.add(pluginFieldInfo);
                }
            }
        }

        return fieldInfos;
    }

    public List<String> getDimDistinctAlgoXAliasList() {
        List<HRComplexObjFieldInfo> complexObjFieldInfoList = context.getGroupFieldList();

        return algoxParser.getDistinctAlgoXAliasList(complexObjFieldInfoList);
    }

    /**
     * Unlike getDimCalculateFieldList, this keys by the field's own alias and does not
     * deduplicate. A null result for a group field is stored as a null value, while null results
     * for reference aliases are left out.
     */
    public Map<String, AlgoXFieldInfo> getDimCalculateFieldInfoMap() {
        Map<String, AlgoXFieldInfo> resultMap = new HashMap<>(16);
        List<HRComplexObjFieldInfo> complexObjFieldInfoList = context.getGroupFieldList();

        //需要提取并计算的字段
        for (HRComplexObjFieldInfo complexObjFieldInfo : complexObjFieldInfoList) {
            if (!"2".equals(complexObjFieldInfo.getFieldType()) &&
                    !"3".equals(complexObjFieldInfo.getFieldType())) {
                continue;
            }
            String alias = complexObjFieldInfo.getAlias();
            AlgoXFieldInfo calculateFieldInfo = algoxParser.getCalculateFieldInfo(alias);
            resultMap.put(alias, calculateFieldInfo);

            //需要提取主实体字段，用于计算
            Set<String> refFieldAliasSet = complexObjFieldInfo.getRefFieldAliasSet();
            if (refFieldAliasSet != null) {
                for (String refFieldAlias : refFieldAliasSet) {
                    AlgoXFieldInfo refCalFieldInfo = algoxParser.getCalculateFieldInfo(refFieldAlias);
                    if (refCalFieldInfo != null) {
                        resultMap.put(refFieldAlias, refCalFieldInfo);
                    }
                }
            }
        }
        return resultMap;
    }

    public Map<String, AlgoXFieldInfo> getDimPluginFieldInfoMap() {
        Map<String, AlgoXFieldInfo> resultMap = new HashMap<>(16);
        List<HRComplexObjFieldInfo> complexObjFieldInfoList = context.getGroupFieldList();
        for (HRComplexObjFieldInfo complexObjFieldInfo : complexObjFieldInfoList) {
            if ("4".equals(complexObjFieldInfo.getFieldType())) {
                String alias = complexObjFieldInfo.getAlias();
                AlgoXFieldInfo pluginFieldInfo = algoxParser.getPluginFieldInfo(alias);
                // A null plugin info is stored under the alias as a null value.
                resultMap.put(alias, pluginFieldInfo);
            }
        }

        return resultMap;
    }

    public Collection<AlgoXFieldInfo> getMainEntityAlgoxFieldInfoCollection() {
        // Returns the live values view of the LinkedHashMap, in insertion order.
        return this.mainEntityAlgoxFieldInfoMap.values();
    }

    public Map<String, AlgoXFieldInfo> getRelEntityFieldInfoMap(String relEntityAlias) {
        // Returns null for an alias that has no entry in the map.
        return this.relEntityAliasFieldInfoMap.get(relEntityAlias);
    }

    public Collection<AlgoXFieldInfo> getRelEntityFieldInfoCollection(String relEntityAlias) {
        // Calls values() on the lookup result directly, so an alias without an entry throws
        // NullPointerException; callers must pass an alias that getRelEntityFieldInfoMap returns
        // non-null for.
        return this.relEntityAliasFieldInfoMap.get(relEntityAlias).values();
    }

}
