/*
 * Registers the HR rule engine SDK module for the hbp app in the hrmp cloud; it covers the
 * ruleengine openservicehelper package.
 */
package kd.hr.hbp.business.openservicehelper.ruleengine;

import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.sdk.annotation.SdkModule;
import kd.sdk.module.Module;

@SdkModule(
    cloud = "hrmp",
    app = "hbp",
    name = "kd.hbp.ruleengine",
    desc = "HR领域规则引擎",
    includePackages = "kd.hr.hbp.business.openservicehelper.ruleengine")
@ExcludeFromJacocoGeneratedReport
public class HRRuleEngineModule implements Module {}
