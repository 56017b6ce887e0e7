/*
 * Builds the select-field side of a complex-object query. init creates an empty ordered field map
 * for each related-entity alias, has the shared AlgoXParser distribute the context's field infos
 * into the main and per-alias maps, and then registers preset index fields. The getters expose
 * these maps, some leaving out pivot index fields, and the distinct-alias lists are delegated to
 * AlgoXParser.
 */
package kd.hr.hbp.business.service.complexobj.algox.parser.specific;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.complexobj.algox.model.AlgoXFieldInfo;
import kd.hr.hbp.business.service.complexobj.algox.parser.AlgoXParser;
import kd.hr.hbp.business.service.complexobj.algox.parser.IAlgoXParser;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;
import kd.hr.hbp.common.model.complexobj.HRComplexObjJoinRelation;

/**
 * 解析需要展示的字段
 */
public class AlgoXSelectFieldParser implements IAlgoXParser {

    private static final long serialVersionUID = 4748532507171683536L;

    /**
     * 主实体字段信息Map
     */
    private final Map<String, AlgoXFieldInfo> mainEntityAlgoxFieldInfoMap = new LinkedHashMap<>();

    /**
     * 关联实体别名 字段信息Map
     */
    private final Map<String, Map<String, AlgoXFieldInfo>> relEntityAliasFieldInfoMap = new HashMap<>();

    private final HRComplexObjContext context;

    private final AlgoXParser algoxParser;

    public AlgoXSelectFieldParser(HRComplexObjContext context, AlgoXParser algoxParser) {
        this.context = context;
        this.algoxParser = algoxParser;
        init();
    }


    @Override
    public final void init() {
        // 关联实体字段信息初始化
        List<HRComplexObjJoinRelation> joinRelationList = context.getJoinRelationList();
        if (!CollectionUtils.isEmpty(joinRelationList)) {
            joinRelationList.forEach(joinRelation -> relEntityAliasFieldInfoMap
                    .put(joinRelation.getRelEntityAlias(), new LinkedHashMap<>()));
        }
        parseComplexObjFieldInfoList();
        // parse 后 对于预置字段的处理
        parsePresetIndexFieldInfoList();
    }

    /**
     * 解析复杂对象 字段信息
     */
    private void parseComplexObjFieldInfoList() {
        List<HRComplexObjFieldInfo> complexObjFieldInfoList = context.getComplexObjFieldInfoList();
        // The parser fills both maps passed to it. This object keeps only those two maps as its
        // own copy of the parsed fields.
        algoxParser.parseAndAddEntityFieldInfo(complexObjFieldInfoList, relEntityAliasFieldInfoMap, mainEntityAlgoxFieldInfoMap);
    }

    /**
     * 解析预置字段 信息
     */
    private void parsePresetIndexFieldInfoList() {
        // Preset index fields go only to the AlgoXParser through addPresetIndexFieldInfo. They do
        // not enter this class's maps.
        List<HRComplexObjFieldInfo> presetIndexFieldInfoList = context.getPresetIndexFieldInfoList();
        for (HRComplexObjFieldInfo presetFieldInfo : presetIndexFieldInfoList) {
            algoxParser.addPresetIndexFieldInfo(presetFieldInfo);
        }
    }

    /**
     * 获取去重后的算法别名列表
     */
    public List<String> getDistinctAlgoXAliasList() {
        List<HRComplexObjFieldInfo> complexObjFieldInfoList = context.getComplexObjFieldInfoList();
        return algoxParser.getDistinctAlgoXAliasList(complexObjFieldInfoList);
    }

    /**
     * 获取去重后的算法别名列表(含依赖字段)
     */
    public List<String> getDistinctAlgoXAliasListWithDepend() {
        List<HRComplexObjFieldInfo> complexObjFieldInfoList = context.getComplexObjFieldInfoList();
        // Same input as getDistinctAlgoXAliasList, but the parser's WithDepend variant is used so
        // dependent fields are included.
        return algoxParser.getDistinctAlgoXAliasListWithDepend(complexObjFieldInfoList);
    }


    /**
     * 返回所有查询字段 算法别名形式
     */
    public Map<String, AlgoXFieldInfo> getAllSelectFieldAlgoxAliasMap() {
        return algoxParser.getAllSelectFieldAlgoXAliasMap(mainEntityAlgoxFieldInfoMap,
                relEntityAliasFieldInfoMap);
    }

    /**
     * 返回主实体字段信息(不含透视指标)
     */
    public Collection<AlgoXFieldInfo> getMainEntityAlgoxFieldInfoCollection() {
        // Returns a new list that leaves out every field flagged as an object pivot index.
        return this.mainEntityAlgoxFieldInfoMap.values().stream().filter(field ->
                        !field.getFieldInfo().isAnObjPivotIndex())
                .collect(Collectors.toList());
    }

    /**
     * 返回关联实体字段信息
     */
    public Map<String, AlgoXFieldInfo> getRelEntityFieldInfoMap(String relEntityAlias) {
        // Returns the live inner map. The result is null for an alias that is not in the context's
        // join relations.
        return this.relEntityAliasFieldInfoMap.get(relEntityAlias);
    }

    /**
     * 返回关联实体字段信息(不含透视指标)
     */
    public Collection<AlgoXFieldInfo> getRelEntityFieldInfoCollection(String relEntityAlias) {
        // Unlike getRelEntityFieldInfoMap, this throws NullPointerException for an unknown alias,
        // and it leaves out pivot index fields.
        return this.relEntityAliasFieldInfoMap.get(relEntityAlias).values()
                .stream().filter(field ->
                        !field.getFieldInfo().isAnObjPivotIndex())
                .collect(Collectors.toList());
    }
}
