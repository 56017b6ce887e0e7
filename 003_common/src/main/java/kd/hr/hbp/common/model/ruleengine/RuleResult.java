/*
 * Holds one rule's outcome within a PolicyResult: the rule design id, the rule number, and a
 * key-value map of match results. The converter sets the id and number from the response. It
 * replaces the empty default map only when the response's match map is non-empty, so readers see
 * an empty map rather than null.
 */
package kd.hr.hbp.common.model.ruleengine;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 规则执行结果
 */
public class RuleResult implements Serializable {

    /**
     * Changing this value stops previously serialized instances from being deserialized.
     */
    private static final long serialVersionUID = 7211340894402309464L;

    /**
     * 规则设计器id
     */
    private Long ruleDesignId;

    /**
     * 规则编码
     */
    private String ruleNumber;

    /**
     * 匹配结果
     */
    private Map<String, Object> matchResults = new HashMap<>(16);

    public Long getRuleDesignId() {
        return ruleDesignId;
    }

    public void setRuleDesignId(Long ruleDesignId) {
        this.ruleDesignId = ruleDesignId;
    }

    public String getRuleNumber() {
        return ruleNumber;
    }

    public void setRuleNumber(String ruleNumber) {
        this.ruleNumber = ruleNumber;
    }

    public Map<String, Object> getMatchResults() {
        return matchResults;
    }

    /**
     * Stores the given map itself, so the converter's instance shares the map with the response it
     * came from.
     */
    public void setMatchResults(Map<String, Object> matchResults) {
        this.matchResults = matchResults;
    }

    @Override
    public String toString() {
        // The match map prints through its own toString, including every key and value.
        final StringBuilder sb = new StringBuilder("RuleResult{");
        sb.append("ruleDesignId=").append(ruleDesignId);
        sb.append(", ruleNumber='").append(ruleNumber).append('\'');
        sb.append(", matchResults=").append(matchResults);
        sb.append('}');
        return sb.toString();
    }
}
