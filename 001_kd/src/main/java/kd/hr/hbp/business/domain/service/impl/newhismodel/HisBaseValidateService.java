/*
 * Empty base class for validation services, with no fields or methods.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel;

/**
 * 校验服务基类
 */
public class HisBaseValidateService {

    public HisBaseValidateService() {
    }
}
