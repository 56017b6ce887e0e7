/*
 * Represents a data grading definition as a tree node with children, holding its parameters, its
 * named return items, a description and an example. The static getDataGradeItem reads a stored
 * DynamicObject: it copies the id, code, name and text fields, then parses the JSON in
 * datagradeparam into a DataGradeTableVO. The head's condition entries become ParamItems and its
 * result entries become ReturnItems, each typed through DataGradeParamTypeEnum by the entry's
 * props name. An unresolved type or a JSON read failure ends in KDBizException.
 */
package kd.hr.hbp.business.service.formula.entity.item;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.business.service.formula.cal.enums.DataGradeParamTypeEnum;
import kd.hr.hbp.common.datagrade.DataGradeTableVO;
import kd.hr.hbp.common.datagrade.EntryVO;
import kd.hr.hbp.common.datagrade.ParamVO;
import kd.hr.hbp.common.util.HRJSONUtils;

/**
 * @Description : 数据分级项
 */
public class DataGradeItem extends TreeNodeItem{
    private static final long serialVersionUID = 4813255617663026450L;

    /**
     * 返回值类型：key为结果名称、value为对应返回项
     */
    private Map<String, ReturnItem> returnDataMap;
    /**
     * 数据分级描述
     */
    private String description;
    /**
     * 使用示例
     */
    private String example;
    /**
     * 数据分级参数
     */
    private List<ParamItem> dataGradeParams;

    /**
     * Marked as having children even when built empty, since its results are added as child nodes.
     */
    public DataGradeItem() {
        super();
        this.setHasChild(true);
    }

    public DataGradeItem(String itemCategory, String id, String parentId, String name, String uniqueCode,
                         Map<String, ReturnItem> returnDataMap, String description, String example,
                         List<ParamItem> dataGradeParams){
        super(itemCategory,id,parentId,name,uniqueCode);
        this.setHasChild(true);
        this.returnDataMap = returnDataMap;
        this.description = description;
        this.example = example;
        this.dataGradeParams = dataGradeParams;
    }

    public Map<String, ReturnItem> getReturnDataMap() {
        return returnDataMap;
    }

    public void setReturnDataMap(Map<String, ReturnItem> returnDataMap) {
        this.returnDataMap = returnDataMap;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getExample() {
        return example;
    }

    public void setExample(String example) {
        this.example = example;
    }

    public List<ParamItem> getDataGradeParams() {
        return dataGradeParams;
    }

    public void setDataGradeParams(List<ParamItem> dataGradeParams) {
        this.dataGradeParams = dataGradeParams;
    }

    /**
     * 将数据分级动态对象转换为DataGradeItem
     * @param dy 数据分级
     * @return DataGradeItem 数据分级项
     */
    public static DataGradeItem getDataGradeItem(DynamicObject dy) {
        // Uses "DG" as both the parent id and the item category.
        return getDataGradeItem(dy, "DG", "DG");
    }

    /**
     * 将数据分级动态对象转换为DataGradeItem
     * @param dy 数据分级
     * @return DataGradeItem 数据分级项
     */
    public static DataGradeItem getDataGradeItem(DynamicObject dy,String parentId,String itemCategory) {
        DataGradeItem dataGradeItem = new DataGradeItem();
        // The primary key is turned into text, so a numeric key 1001 becomes the id "1001".
        dataGradeItem.setId(String.valueOf(dy.getPkValue()));
        dataGradeItem.setUniqueCode(dy.getString("uniquecode"));
        dataGradeItem.setName(dy.getString("name"));
        dataGradeItem.setParentId(parentId);
        dataGradeItem.setItemCategory(itemCategory);
        dataGradeItem.setDescription(dy.getString("description"));
        dataGradeItem.setExample(dy.getString("description"));
        //解析数据分级字段
        try{
            // An IOException from reading the JSON is caught below and reported as the generic
            // parameter-parse failure.
            DataGradeTableVO dataGradeParam = HRJSONUtils.cast(dy.getString("datagradeparam"), DataGradeTableVO.class);
            ParamVO head = dataGradeParam.getHead();
            List<EntryVO> condition = head.getCondition();
            List<ParamItem> paramItems = new ArrayList<>(condition.size());
            for(EntryVO entryVO : condition){
                // An unknown props name aborts the whole conversion, so no partly filled item is
                // returned.
                DataGradeParamTypeEnum gradeParamTypeEnum = DataGradeParamTypeEnum.getTypeEnumByCode(entryVO.getPropsName());
                if(Objects.isNull(gradeParamTypeEnum)){
                    throw new KDBizException(ResManager.loadKDString("数据分级参数类型解析失败！","DataGradeItem_0","hrmp-hbp-business"));
                }
                // Each condition becomes one ParamItem in list order: the enum code as type, the
                // entry name as parameter name, the enum's localized alias as description, and the
                // base-data field as entity number.
                paramItems.add(new ParamItem(gradeParamTypeEnum.getCode(),entryVO.getName(),gradeParamTypeEnum.getAlias().loadKDString(),entryVO.getBasedatafield()));
            }
            dataGradeItem.setDataGradeParams(paramItems);

            List<EntryVO> result = head.getResult();
            // Results are keyed by entry name, so two result entries with the same name leave only
            // the later one.
            Map<String, ReturnItem> returnItemMap = new HashMap<>(result.size());
            for(EntryVO entryVO : result){
                DataGradeParamTypeEnum gradeParamTypeEnum = DataGradeParamTypeEnum.getTypeEnumByCode(entryVO.getPropsName());
                if(Objects.isNull(gradeParamTypeEnum)){
                    throw new KDBizException(ResManager.loadKDString("数据分级结果类型解析失败！","DataGradeItem_1","hrmp-hbp-business"));
                }
                // The entry name fills all three text arguments of the ReturnItem.
                returnItemMap.put(entryVO.getName(),new ReturnItem(gradeParamTypeEnum.getCode(),entryVO.getName(),entryVO.getName(),entryVO.getName()));
            }
            dataGradeItem.setReturnDataMap(returnItemMap);
            return dataGradeItem;
        }catch (IOException e) {
            throw new KDBizException(ResManager.loadKDString("数据分级参数解析失败！","DataGradeItem_2","hrmp-hbp-business"));
        }
    }
}
