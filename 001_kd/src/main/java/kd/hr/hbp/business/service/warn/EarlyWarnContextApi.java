/*
 * Serializable context object handed to the early-warning plugin services. Those services read it
 * to work out message jump URLs and receiver ids. It carries the warn scheme and scene records,
 * the warn log id, the joined entities, the query fields, the result rows and a total. Every field
 * is set by the constructor and can be replaced later through its setter.
 */
package kd.hr.hbp.business.service.warn;

import java.io.Serializable;
import java.util.List;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.model.complexobj.labelandreport.JoinEntityCommonBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;

/**
 * 预警推送上下文
 */
public class EarlyWarnContextApi implements Serializable {

    /**
     * Fixed so that serialized instances stay readable after this class is recompiled.
     */
    private static final long serialVersionUID = 659853253037966086L;
    private DynamicObject warnScheme;
    private DynamicObject warnScene;
    private long earlyWarnLogId;
    private List<JoinEntityCommonBo> warnEntityList;
    private List<QueryFieldCommonBo> queryFieldList;
    private List<Row> bodyList;
    /**
     * Boxed, so unlike earlyWarnLogId it can hold null when no total is supplied.
     */
    private Long total;

    /**
     * Stores each argument by reference with no copying, so later changes the caller makes to the
     * lists show through the getters.
     */
    public EarlyWarnContextApi(DynamicObject warnScheme, DynamicObject warnScene, long earlyWarnLogId, List<JoinEntityCommonBo> warnEntityList, List<QueryFieldCommonBo> queryFieldList, List<Row> bodyList, Long total) {
        this.warnScheme = warnScheme;
        this.warnScene = warnScene;
        this.earlyWarnLogId = earlyWarnLogId;
        this.warnEntityList = warnEntityList;
        this.queryFieldList = queryFieldList;
        this.bodyList = bodyList;
        this.total = total;
    }

    public DynamicObject getWarnScheme() {
        return warnScheme;
    }

    public void setWarnScheme(DynamicObject warnScheme) {
        this.warnScheme = warnScheme;
    }

    public DynamicObject getWarnScene() {
        return warnScene;
    }

    public void setWarnScene(DynamicObject warnScene) {
        this.warnScene = warnScene;
    }

    public long getEarlyWarnLogId() {
        return earlyWarnLogId;
    }

    public void setEarlyWarnLogId(long earlyWarnLogId) {
        this.earlyWarnLogId = earlyWarnLogId;
    }

    public List<JoinEntityCommonBo> getWarnEntityList() {
        return warnEntityList;
    }

    public void setWarnEntityList(List<JoinEntityCommonBo> warnEntityList) {
        this.warnEntityList = warnEntityList;
    }

    public List<QueryFieldCommonBo> getQueryFieldList() {
        return queryFieldList;
    }

    public void setQueryFieldList(List<QueryFieldCommonBo> queryFieldList) {
        this.queryFieldList = queryFieldList;
    }

    public List<Row> getBodyList() {
        return bodyList;
    }

    public void setBodyList(List<Row> bodyList) {
        this.bodyList = bodyList;
    }

    public Long getTotal() {
        return total;
    }

    public void setTotal(Long total) {
        this.total = total;
    }
}
