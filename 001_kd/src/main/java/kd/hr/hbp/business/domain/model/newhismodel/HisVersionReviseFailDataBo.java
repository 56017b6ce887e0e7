package kd.hr.hbp.business.domain.model.newhismodel;

import java.util.List;

import kd.bos.entity.validate.ErrorLevel;

/**
 * 版本修订失败数据
 * One row that failed the revise checks: its id, the error level and the messages.
 */
public class HisVersionReviseFailDataBo {

    /**
     * 失败数据id
     */
    private Long id;

    /**
     * 错误级别
     */
    private ErrorLevel errorLevel;

    /**
     * 错误信息
     */
    private List<String> errorMsgs;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public ErrorLevel getErrorLevel() {
        return errorLevel;
    }

    public void setErrorLevel(ErrorLevel errorLevel) {
        this.errorLevel = errorLevel;
    }

    /**
     * Null until set; one row can carry several messages, all under the single error level above.
     */
    public List<String> getErrorMsgs() {
        return errorMsgs;
    }

    public void setErrorMsgs(List<String> errorMsgs) {
        this.errorMsgs = errorMsgs;
    }
}
