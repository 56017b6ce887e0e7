/*
 * Holds a list of DynamicObject records that callers set through the constructor or setter and
 * read back through the getter.
 */
package kd.sdk.hr.hrmp.hrpi.extpoint.dto;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class UpdateEmpPosExtDTO {
    /**
     * 员工动态属性集合
     */
    private List<DynamicObject> empPosList;
    public UpdateEmpPosExtDTO(){}
    /**
     * Keeps the caller's list reference without copying or null checks.
     */
    public UpdateEmpPosExtDTO(List<DynamicObject> empPosList){
        this.empPosList = empPosList;
    }

    public List<DynamicObject> getEmpPosList() {
        return empPosList;
    }

    public void setEmpPosList(List<DynamicObject> empPosList) {
        this.empPosList = empPosList;
    }

    @Override
    public String toString() {
        // A null list prints as "empPosList=null".
        return "UpdateEmpPosExtDTO{" +
                "empPosList=" + empPosList +
                '}';
    }
}
