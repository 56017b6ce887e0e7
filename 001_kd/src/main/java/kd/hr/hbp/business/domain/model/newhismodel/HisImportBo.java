/*
 * Carries an import request: an import type string and the array of DynamicObject records to
 * import. The setter keeps the caller's array reference, so changes to that array show through the
 * getter.
 */
package kd.hr.hbp.business.domain.model.newhismodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class HisImportBo {

    //导入类型
    private String importType;
    //导入的集合
    private DynamicObject[] dataEntities;

    public String getImportType() {
        return importType;
    }

    public void setImportType(String importType) {
        this.importType = importType;
    }

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(DynamicObject[] dataEntities) {
        this.dataEntities = dataEntities;
    }
}
