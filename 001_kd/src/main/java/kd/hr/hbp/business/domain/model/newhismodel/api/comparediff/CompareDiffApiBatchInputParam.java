/*
 * Wraps a list of CompareDiffApiInputParam items so several compare requests travel as one
 * argument. The list is stored and returned as given, and it is null until set.
 */
package kd.hr.hbp.business.domain.model.newhismodel.api.comparediff;

import java.util.List;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class CompareDiffApiBatchInputParam {

    private List<CompareDiffApiInputParam> compareDiffApiInputParamList;

    public List<CompareDiffApiInputParam> getCompareDiffApiInputParamList() {
        return compareDiffApiInputParamList;
    }

    public void setCompareDiffApiInputParamList(
            List<CompareDiffApiInputParam> compareDiffApiInputParamList) {
        this.compareDiffApiInputParamList = compareDiffApiInputParamList;
    }
}
