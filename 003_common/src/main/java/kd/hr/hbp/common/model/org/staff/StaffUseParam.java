/*
 * Wraps a list of StaffUseInParam and implements Param from kd.bos.kdtx.common, so the batch can
 * be passed wherever that type is expected.
 */
package kd.hr.hbp.common.model.org.staff;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.kdtx.common.Param;

public class StaffUseParam implements Param {
    private static final long serialVersionUID = -1310580407566514519L;

    /**
     * Starts as an empty mutable Guava list, and the getter returns this same list.
     */
    private List<StaffUseInParam> staffUseInParamList = Lists.newArrayList();

    public List<StaffUseInParam> getStaffUseInParamList() {
        return staffUseInParamList;
    }

    public void setStaffUseInParamList(List<StaffUseInParam> staffUseInParamList) {
        this.staffUseInParamList = staffUseInParamList;
    }

    @Override
    public String toString() {
        return "StaffUseParam{" +
                ", staffUseInParamList=" + staffUseInParamList +
                '}';
    }
}
