/*
 * Holds the text that a Freemarker template renders in the help popup. The popup describes either
 * a formula function or a data-grading result. Each constructor loads localized section titles
 * through ResManager and copies the name, description and parameters from its source item. The
 * parameters become a list of maps that the template reads by the keys paramName and paramDesc.
 * The setters let callers override any field after construction.
 */
package kd.hr.hbp.business.service.formula.entity.freemarker;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.business.service.formula.entity.item.DataGradeItem;
import kd.hr.hbp.business.service.formula.entity.item.DataGradeResultItem;
import kd.hr.hbp.business.service.formula.entity.item.FunctionItem;

/**
 * @Description: 函数说明/数据分级Freemarker模板渲染实体
 */
public class FormulaDescFreemarkerVO implements FormulaFreemarkerVOInterface {

    /**
     * 函数说明/数据分级 标题文字, 根据功能类型确定
     */
    private String descTitle;

    /**
     * 1. 函数格式/数据分级格式 标题文字
     */
    private String descName;

    /**
     * 函数格式/数据分级格式 的值
     */
    private String descNameValue;

    /**
     * 3. 函数参数/数据分级参数 标题文字
     */
    private String descParamsTitle;

    /**
     * 函数参数 List[key (参数名), value  (参数描述)]
     */
    private List<Map<String, Object>> descParams;

    /**
     * 标题描述 标题文字
     */
    private String descriptionTitle;

    /**
     * 标题描述 的值
     */
    private String description;

    /**
     * 例如 标题文字
     */
    private String descExampleTitle;

    /**
     * 函数例子
     */
    private String descExample;

    /**
     * 数据分级 结果名称, 增加名称用于显示
     */
    private String dataGradeResultName;

    /**
     * 标题宽度适配
     */
    private int titleMinWidth;

    /**
     * 函数构造方法
     *
     * @param functionItem 函数项
     */
    public FormulaDescFreemarkerVO(FunctionItem functionItem) {
        // The third argument of loadKDString is the resource group shared by all titles in this
        // class.
        this.descTitle = ResManager.loadKDString("函数说明", "FormulaDescFreemarkerVO_0", "hrmp-hbp-business");
        this.descName = ResManager.loadKDString("1、函数格式：", "FormulaDescFreemarkerVO_1", "hrmp-hbp-business");
        this.descNameValue = functionItem.getName();
        this.descriptionTitle = ResManager.loadKDString("2、函数描述：", "FormulaDescFreemarkerVO_2", "hrmp-hbp-business");
        this.description = functionItem.getDescription();
        this.descParamsTitle = ResManager.loadKDString("3、函数参数：", "FormulaDescFreemarkerVO_3", "hrmp-hbp-business");
        // 获取所有参数的描述、以及名称
        this.descParams = Objects.isNull(functionItem.getParams()) ? Lists.newArrayList() :
                functionItem.getParams().stream().map(param -> {
                    // A new map per parameter, holding only the two keys the template reads.
                    Map<String, Object> map = new HashMap<>(16);
                    map.put("paramName", param.getParamName());
                    map.put("paramDesc", param.getParamDesc());
                    return map;
                }).collect(Collectors.toList());
        // Only the function constructor sets the example title and the example text; a
        // data-grading object leaves both null.
        this.descExampleTitle = ResManager.loadKDString("4、举例：", "FormulaDescFreemarkerVO_4", "hrmp-hbp-business");
        this.descExample = functionItem.getExample();
        // Function titles are narrower than data-grading titles, which use 103.
        this.titleMinWidth = 80;
    }

    /**
     * 数据分级构造方法
     *
     * @param dataGradeResultItem 数据分级结果
     */
    public FormulaDescFreemarkerVO(DataGradeResultItem dataGradeResultItem) {
        // The format name, description and parameters come from the parent data-grading item,
        // while only the result's own name goes into dataGradeResultName.
        DataGradeItem dataGradeItem = dataGradeResultItem.getParentItem();
        this.descTitle = ResManager.loadKDString("数据分级说明", "FormulaDescFreemarkerVO_5", "hrmp-hbp-business");
        this.descName = ResManager.loadKDString("1、数据分级格式：", "FormulaDescFreemarkerVO_6", "hrmp-hbp-business");
        this.descNameValue = dataGradeItem.getName();
        // Set only by this constructor, so it stays null for function descriptions.
        this.dataGradeResultName = dataGradeResultItem.getName();
        this.descriptionTitle = ResManager.loadKDString("2、数据分级描述：", "FormulaDescFreemarkerVO_8", "hrmp-hbp-business");
        this.description = dataGradeItem.getDescription();
        this.descParamsTitle = ResManager.loadKDString("3、数据分级参数：", "FormulaDescFreemarkerVO_9", "hrmp-hbp-business");
        // 获取所有参数的描述、以及名称
        this.descParams = Objects.isNull(dataGradeItem.getDataGradeParams()) ? Lists.newArrayList() :
                dataGradeItem.getDataGradeParams().stream().map(param -> {
                    Map<String, Object> map = new HashMap<>(16);
                    map.put("paramName", param.getParamName());
                    map.put("paramDesc", param.getParamDesc());
                    return map;
                }).collect(Collectors.toList());
        // Wider than the 80 used for functions, to fit the longer data-grading titles.
        this.titleMinWidth = 103;
    }

    public String getDescTitle() {
        return descTitle;
    }

    public void setDescTitle(String descTitle) {
        this.descTitle = descTitle;
    }

    public String getDescName() {
        return descName;
    }

    public void setDescName(String descName) {
        this.descName = descName;
    }

    public String getDescNameValue() {
        return descNameValue;
    }

    public void setDescNameValue(String descNameValue) {
        this.descNameValue = descNameValue;
    }

    public String getDescParamsTitle() {
        return descParamsTitle;
    }

    public void setDescParamsTitle(String descParamsTitle) {
        this.descParamsTitle = descParamsTitle;
    }

    /**
     * Each map holds paramName and paramDesc from one source parameter, in the source order.
     */
    public List<Map<String, Object>> getDescParams() {
        return descParams;
    }

    public void setDescParams(List<Map<String, Object>> descParams) {
        this.descParams = descParams;
    }

    public String getDescExampleTitle() {
        return descExampleTitle;
    }

    public void setDescExampleTitle(String descExampleTitle) {
        this.descExampleTitle = descExampleTitle;
    }

    public String getDescriptionTitle() {
        return descriptionTitle;
    }

    public void setDescriptionTitle(String descriptionTitle) {
        this.descriptionTitle = descriptionTitle;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescExample() {
        return descExample;
    }

    public void setDescExample(String descExample) {
        this.descExample = descExample;
    }

    public String getDataGradeResultName() {
        return dataGradeResultName;
    }

    public void setDataGradeResultName(String dataGradeResultName) {
        this.dataGradeResultName = dataGradeResultName;
    }

    /**
     * The minimum title width handed to the template: 80 for functions, 103 for data grading,
     * unless changed by the setter.
     */
    public int getTitleMinWidth() {
        return titleMinWidth;
    }

    public void setTitleMinWidth(int titleMinWidth) {
        this.titleMinWidth = titleMinWidth;
    }
}
