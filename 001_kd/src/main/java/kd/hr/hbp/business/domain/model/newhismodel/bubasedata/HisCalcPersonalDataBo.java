/*
 * Context for a personal-data calculation on one entity, bundling the service helper, entity
 * number, data type, id-grouped rows, a revise flag and a pre-commit HisTransBo. The constructor
 * fills the four core values. The revise flag and the transaction object are filled afterwards
 * through setters, so code reading them must allow the defaults: false for the flag and null for
 * the transaction object.
 */
package kd.hr.hbp.business.domain.model.newhismodel.bubasedata;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.domain.model.newhismodel.HisTransBo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumHisPersonalDataType;

/**
 * @Description 计算人员归属业务的对象模型
 */
public class HisCalcPersonalDataBo {

    /**
     * Kept only so callers can fetch it through getServiceHelper; nothing in this class calls it.
     */
    private HRBaseServiceHelper serviceHelper;

    /**
     * 实体标识
     */
    private String entityNumber;

    /**
     * 当前计算的数据归属类型
     */
    private Integer personalDataType = EnumHisPersonalDataType.UNKNOWN_DATA.getType();

    /**
     * 数据
     */
    private Map<Long, List<DynamicObject>> mapBoIdGroupData;

    /**
     * 是否对原始业务进行修订
     */
    private Boolean isOriginRevise = false;

    /**
     * 提交前交易包对象
     */
    private HisTransBo hisTransBo;

    /**
     * A null personalDataType leaves the UNKNOWN_DATA type in place, so passing null keeps the
     * default while passing a value replaces it. The other three arguments are stored as given,
     * nulls included.
     */
    public HisCalcPersonalDataBo(HRBaseServiceHelper serviceHelper, String entityNumber,
            Integer personalDataType, Map<Long, List<DynamicObject>> mapBoIdGroupData) {
        this.serviceHelper = serviceHelper;
        this.entityNumber = entityNumber;
        if (personalDataType != null) {
            this.personalDataType = personalDataType;
        }
        this.mapBoIdGroupData = mapBoIdGroupData;
    }


    public HRBaseServiceHelper getServiceHelper() {
        return serviceHelper;
    }

    public void setServiceHelper(HRBaseServiceHelper serviceHelper) {
        this.serviceHelper = serviceHelper;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public Integer getPersonalDataType() {
        return personalDataType;
    }

    /**
     * Unlike the constructor, this stores null as given, replacing the UNKNOWN_DATA default.
     */
    public void setPersonalDataType(Integer personalDataType) {
        this.personalDataType = personalDataType;
    }

    public Map<Long, List<DynamicObject>> getMapBoIdGroupData() {
        return mapBoIdGroupData;
    }

    public void setMapBoIdGroupData(Map<Long, List<DynamicObject>> mapBoIdGroupData) {
        this.mapBoIdGroupData = mapBoIdGroupData;
    }

    /**
     * Returns false rather than null when setOriginRevise was never called, because the field
     * starts as false. A later setOriginRevise(null) makes it return null.
     */
    public Boolean getOriginRevise() {
        return isOriginRevise;
    }

    public void setOriginRevise(Boolean originRevise) {
        isOriginRevise = originRevise;
    }

    public HisTransBo getHisTransBo() {
        return hisTransBo;
    }

    public void setHisTransBo(HisTransBo hisTransBo) {
        this.hisTransBo = hisTransBo;
    }
}
