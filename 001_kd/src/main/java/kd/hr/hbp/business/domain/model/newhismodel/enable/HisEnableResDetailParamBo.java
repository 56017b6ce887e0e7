package kd.hr.hbp.business.domain.model.newhismodel.enable;

/**
 * Detail result of enabling or disabling one record; an element of HisEnableRespParamBo. No
 * caller reads its contents yet.
 */
public class HisEnableResDetailParamBo {
}
