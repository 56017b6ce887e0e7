/*
 * Lets implementers add rules to a RuleChecker from outside its package.
 */
package kd.hr.hbp.business.service.complexobj.algox.optimization;

/**
 * 规则执行调用方
 */
public interface RuleExecuteClient<T> {

    /**
     * 添加规则
     */
    default void addRule(RuleChecker<T> ruleChecker, Rule<T> rule){
        ruleChecker.addRule(rule);
    }
}
