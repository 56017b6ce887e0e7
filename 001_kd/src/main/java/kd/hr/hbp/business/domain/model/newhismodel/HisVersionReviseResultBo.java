/*
 * Reports the result of a revision: the success and failure counts, a list of failure details and
 * the data object returned after revising. The list and the return object are created with each
 * instance, so their getters return null only if a caller sets null. Both counts are boxed and
 * stay null until set.
 */
package kd.hr.hbp.business.domain.model.newhismodel;

import java.util.ArrayList;
import java.util.List;

public class HisVersionReviseResultBo {

    /**
     * 成功条数
     */
    private Long successCount;

    /**
     * 失败条数
     */
    private Long failtCount;

    /**
     * 失败信息对象
     */
    private List<HisVersionReviseFailDataBo> failDataBos = new ArrayList<>();

    /**
     * 修订后返回的数据对象
     */
    private HisVersionReviseReturnDataBo returnDataBo = new HisVersionReviseReturnDataBo();

    public Long getSuccessCount() {
        return successCount;
    }

    public void setSuccessCount(Long successCount) {
        this.successCount = successCount;
    }

    public Long getFailtCount() {
        return failtCount;
    }

    public void setFailtCount(Long failtCount) {
        this.failtCount = failtCount;
    }

    public List<HisVersionReviseFailDataBo> getFailDataBos() {
        return failDataBos;
    }

    /**
     * Replaces the whole list rather than adding to it.
     */
    public void setFailDataBos(List<HisVersionReviseFailDataBo> failDataBos) {
        this.failDataBos = failDataBos;
    }

    public HisVersionReviseReturnDataBo getReturnDataBo() {
        return returnDataBo;
    }

    public void setReturnDataBo(HisVersionReviseReturnDataBo returnDataBo) {
        this.returnDataBo = returnDataBo;
    }
}
