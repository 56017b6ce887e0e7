/*
 * Holds a permission user parameter and the person record it goes with, so the two can be passed
 * as one value. The fields are plain mutable state with no checks, and the no-argument constructor
 * leaves both null.
 */
package kd.hr.hbp.common.ext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.model.UserParam;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class SyncParamModel {
    private UserParam userParam;
    private DynamicObject personDy;

    public SyncParamModel() {
    }

    public SyncParamModel(UserParam userParam, DynamicObject personDy) {
        this.userParam = userParam;
        this.personDy = personDy;
    }

    public UserParam getUserParam() {
        return userParam;
    }

    public void setUserParam(UserParam userParam) {
        this.userParam = userParam;
    }

    public DynamicObject getPersonDy() {
        return personDy;
    }

    public void setPersonDy(DynamicObject personDy) {
        this.personDy = personDy;
    }
}
