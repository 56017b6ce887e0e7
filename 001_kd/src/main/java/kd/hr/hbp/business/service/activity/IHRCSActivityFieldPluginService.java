/*
 * Defines a pair of hooks run before and after a business step, each taking a parameter map and
 * returning an OperationResult.
 */
package kd.hr.hbp.business.service.activity;

import java.util.Map;

import kd.bos.entity.operate.result.OperationResult;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;

@ExcludeFromJacocoGeneratedReport
public interface IHRCSActivityFieldPluginService {

    OperationResult beforeBusiness(Map<String, Object> paramMap);

    OperationResult afterBusiness(Map<String, Object> paramMap);
}
