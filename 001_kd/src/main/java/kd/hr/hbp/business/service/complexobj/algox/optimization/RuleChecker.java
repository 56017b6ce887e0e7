/*
 * Holds rules in the order added and runs them until one reports a hit. The result is true on that
 * hit, or false when no rule hits or the list is empty.
 */
package kd.hr.hbp.business.service.complexobj.algox.optimization;

import com.google.common.collect.Lists;

import java.util.List;

import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;

/**
 * 规则检查器
 */
public class RuleChecker<T> {


    /**
     * 规则
     */
    private final List<Rule<T>> rules = Lists.newLinkedList();

    /**
     * Package-private, so code outside this package adds rules through RuleExecuteClient.addRule.
     */
    void addRule(Rule<T> rule) {
        this.rules.add(rule);
    }

    /**
     * 执行规则
     * @return 是否命中
     */
    @ExcludeFromJacocoGeneratedReport
    public boolean executeRules() {
        boolean isHit = false;
        for (Rule<T> rule : this.rules) {
            isHit = rule.execute();
            // Later rules are not run once one hits.
            if(isHit) {
                break;
            }
        }
        return isHit;
    }

    /**
     * 执行规则
     * @param param 参数
     * @return 是否命中
     */
    public boolean executeRules(T param) {
        boolean isHit = false;
        for (Rule<T> rule : this.rules) {
            isHit = rule.executeWithParam(param);
            if(isHit) {
                break;
            }
        }
        return isHit;
    }

}
