package kd.hr.hbp.business.domain.model.newhismodel.calc;

import java.util.Map;

/**
 * One part (added, updated or deleted versions) of the version calculation tips: the versions
 * concerned and a summary text.
 */
public class HisVersionCalcTipsData {

    /**
     * 数据信息
     */
    private Map<String, String> data;

    /**
     * 提示信息
     */
    private String description;

    /**
     * Keys and values are plain strings, so versions are put in as text, not as data objects.
     */
    public Map<String, String> getData() {
        return data;
    }

    public void setData(Map<String, String> data) {
        this.data = data;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
