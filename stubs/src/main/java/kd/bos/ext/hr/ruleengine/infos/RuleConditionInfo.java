// Stand-in of the host platform class kd.bos.ext.hr.ruleengine.infos.RuleConditionInfo, written from this project's callers.
package kd.bos.ext.hr.ruleengine.infos;

import java.util.List;

/** A rule's conditions and the expression joining them by their numbers. */
public class RuleConditionInfo {
    private String conditionExpressStr;
    private List<ConditionInfo> conditionList;

    public String getConditionExpressStr() {
        return conditionExpressStr;
    }

    public void setConditionExpressStr(String conditionExpressStr) {
        this.conditionExpressStr = conditionExpressStr;
    }

    public List<ConditionInfo> getConditionList() {
        return conditionList;
    }

    public void setConditionList(List<ConditionInfo> conditionList) {
        this.conditionList = conditionList;
    }
}
