package kd.hr.hbp.business.extpoint.permission.dyna;

/**
 * Result of matching one dynamic permission rule against one business data row, as returned by
 * IPermRuleMatchPlugin.matchRule. No caller in this project reads its contents yet.
 */
public class RuleMatchResponseBO {
}
