/*
 * Bundles the settings for one AI field in a smart search: the field name, a keyword analysis
 * object, and a list of boost groups that each weight a set of entities. The constructor sets only
 * aiField; the analysis object and the group list stay null until their setters are called.
 */
package kd.hr.hbp.common.model.smartsearch;

import java.util.List;

/**
 * 智能搜索词配置
 */
public class SmartSearchWordConfig {


    /**
     * AI字段
     */
    private String aiField;

    /**
     * 分词
     */
    private GPTKWAnalysisBO gptkwAnalysisBO;
    /**
     * 权重组
     */
    private List<SmartSearchBoostGroup> boostGroupList;

    public SmartSearchWordConfig(String aiField) {
        this.aiField = aiField;
    }

    public String getAiField() {
        return aiField;
    }

    public void setAiField(String aiField) {
        this.aiField = aiField;
    }

    public List<SmartSearchBoostGroup> getBoostGroupList() {
        return boostGroupList;
    }

    public void setBoostGroupList(List<SmartSearchBoostGroup> boostGroupList) {
        this.boostGroupList = boostGroupList;
    }

    public GPTKWAnalysisBO getGptkwAnalysisBO() {
        return gptkwAnalysisBO;
    }

    public void setGptkwAnalysisBO(GPTKWAnalysisBO gptkwAnalysisBO) {
        this.gptkwAnalysisBO = gptkwAnalysisBO;
    }

    /**
     * Nested objects print through their own toString; parts still unset print as "null".
     */
    @Override
    public String toString() {
        return "SmartSearchWordConfig{" +
                "aiField='" + aiField + '\'' +
                ", gptkwAnalysisBO=" + gptkwAnalysisBO +
                ", boostGroupList=" + boostGroupList +
                '}';
    }
}
