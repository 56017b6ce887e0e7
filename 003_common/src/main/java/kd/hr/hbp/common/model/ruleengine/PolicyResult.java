/*
 * Holds one policy's outcome from a rule-engine response: the policy id, number and mode, a list
 * of per-rule results, and two key-value maps for default and roster results.
 * RuleEngineResponseUtils creates one for each entry in the response's policy list and sets the
 * three scalar fields. It then appends RuleResult objects to the list returned by getRuleResults,
 * and it may replace either map with the map taken from the response. All three collections start
 * empty, so readers get an empty list or map rather than null unless a setter is passed null.
 */
package kd.hr.hbp.common.model.ruleengine;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 方案执行结果
 */
public class PolicyResult implements Serializable {

    /**
     * Changing this value stops previously serialized instances from being deserialized.
     */
    private static final long serialVersionUID = 6230569818643896242L;

    /**
     * 方案id
     */
    private Long policyId;

    /**
     * 方案编码
     */
    private String policyNumber;

    /**
     * 方案模式
     */
    private String policyMode;

    /**
     * 规则结果
     */
    private List<RuleResult> ruleResults = new ArrayList<>(16);

    /**
     * 默认结果
     */
    private Map<String, Object> defaultResults =new HashMap<>(16);

    /**
     * 名册结果
     */
    private Map<String, Object> rosterResults = new HashMap<>(16);

    public Long getPolicyId() {
        return policyId;
    }

    public void setPolicyId(Long policyId) {
        this.policyId = policyId;
    }

    public String getPolicyNumber() {
        return policyNumber;
    }

    public void setPolicyNumber(String policyNumber) {
        this.policyNumber = policyNumber;
    }

    public String getPolicyMode() {
        return policyMode;
    }

    public void setPolicyMode(String policyMode) {
        this.policyMode = policyMode;
    }

    /**
     * Returns the field itself, not a copy; the response converter appends rule results straight
     * into this list.
     */
    public List<RuleResult> getRuleResults() {
        return ruleResults;
    }

    /**
     * Replaces the list wholesale; the list passed in is stored as is.
     */
    public void setRuleResults(List<RuleResult> ruleResults) {
        this.ruleResults = ruleResults;
    }

    public Map<String, Object> getDefaultResults() {
        return defaultResults;
    }

    /**
     * Stores the given map itself; the converter passes the response's own map, so changes through
     * either reference are shared.
     */
    public void setDefaultResults(Map<String, Object> defaultResults) {
        this.defaultResults = defaultResults;
    }

    public Map<String, Object> getRosterResults() {
        return rosterResults;
    }

    public void setRosterResults(Map<String, Object> rosterResults) {
        this.rosterResults = rosterResults;
    }

    @Override
    public String toString() {
        // Nested lists and maps print through their own toString, so every RuleResult appears in
        // full.
        final StringBuilder sb = new StringBuilder("PolicyResult{");
        sb.append("policyId=").append(policyId);
        sb.append(", policyNumber='").append(policyNumber).append('\'');
        sb.append(", policyMode='").append(policyMode).append('\'');
        sb.append(", ruleResults=").append(ruleResults);
        sb.append(", defaultResults=").append(defaultResults);
        sb.append(", rosterResults=").append(rosterResults);
        sb.append('}');
        return sb.toString();
    }
}
