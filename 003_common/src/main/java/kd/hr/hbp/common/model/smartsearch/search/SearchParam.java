/*
 * Carries the inputs of one smart search as a mutable serializable bean: the scene and target
 * object, the text to search, two permission-control codes, a category, the keyword logic, a
 * target type, a list of value-range fields, a logging switch and the scene version. Callers build
 * it with either constructor and fill the rest through setters, and nothing is validated here.
 * Equality, hashing and the text form all cover the same eleven fields, so two params built with
 * the same settings compare equal.
 */
package kd.hr.hbp.common.model.smartsearch.search;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import kd.hr.hbp.common.enums.smartsearch.SearchCategoryEnum;
import kd.hr.hbp.common.enums.smartsearch.SearchKeyLogicEnum;
import kd.hr.hbp.common.enums.smartsearch.SearchTargetTypeEnum;
import kd.hr.hbp.common.model.smartsearch.scene.SearchRangFieldBo;

/**
 * 查询参数
 *
 */
public class SearchParam implements Serializable {
    /**
     * Set explicitly so the serialized form keeps one identity across recompiles; changing it
     * makes instances serialized before the change fail to deserialize.
     */
    private static final long serialVersionUID = -987340144896519320L;

    /**
     * 搜索场景ID
     */
    private Long sceneId;

    /**
     * 搜索目标对象ID
     */
    private Long searchObjId;

    /**
     * 搜索内容
     */
    private String searchContent;

    /**
     * 权限控制动态对象编码
     *
     */
    private String permCtlDymNum;
    /**
     * 权限控制应用编码
     */
    private String permCtlAppNum;
    /**
     * 业务分类
     */
    private SearchCategoryEnum category;
    /**
     * 搜索关键字的逻辑关系AND/OR
     */
    private SearchKeyLogicEnum searchKeyLogic;

    /**
     * 搜索目标类型
     */
    private SearchTargetTypeEnum searchTargetType;

    /**
     * 搜索值域
     */
    private List<SearchRangFieldBo> searchRangFieldList;

    /**
     * 是否需要记录搜索日志
     */
    private boolean recordSearchLog = true;

    /**
     * 场景定义版本
     */
    private long sceneVersion;

    /**
     * Sets only these four. The string fields, target type and range list stay null, sceneVersion
     * stays 0, and recordSearchLog keeps true from its initializer.
     */
    public SearchParam(Long sceneId, Long searchObjId, SearchCategoryEnum category, SearchKeyLogicEnum searchKeyLogic) {
        this.sceneId = sceneId;
        this.searchObjId = searchObjId;
        this.category = category;
        this.searchKeyLogic = searchKeyLogic;
    }

    /**
     * Every reference field starts null, sceneVersion 0 and recordSearchLog true, with all values
     * coming through setters.
     */
    public SearchParam() {
    }

    public Long getSceneId() {
        return sceneId;
    }

    public void setSceneId(Long sceneId) {
        this.sceneId = sceneId;
    }

    public Long getSearchObjId() {
        return searchObjId;
    }

    public void setSearchObjId(Long searchObjId) {
        this.searchObjId = searchObjId;
    }

    public String getSearchContent() {
        return searchContent;
    }

    public void setSearchContent(String searchContent) {
        this.searchContent = searchContent;
    }

    public SearchCategoryEnum getCategory() {
        return category;
    }

    public void setCategory(SearchCategoryEnum category) {
        this.category = category;
    }

    public SearchKeyLogicEnum getSearchKeyLogic() {
        return searchKeyLogic;
    }

    public void setSearchKeyLogic(SearchKeyLogicEnum searchKeyLogic) {
        this.searchKeyLogic = searchKeyLogic;
    }

    public SearchTargetTypeEnum getSearchTargetType() {
        return searchTargetType;
    }

    public void setSearchTargetType(SearchTargetTypeEnum searchTargetType) {
        this.searchTargetType = searchTargetType;
    }

    /**
     * Returns the stored list itself, null until set. Changes a caller makes to it also change
     * what equals and hashCode see.
     */
    public List<SearchRangFieldBo> getSearchRangFieldList() {
        return searchRangFieldList;
    }

    public void setSearchRangFieldList(List<SearchRangFieldBo> searchRangFieldList) {
        this.searchRangFieldList = searchRangFieldList;
    }

    public String getPermCtlDymNum() {
        return permCtlDymNum;
    }

    public void setPermCtlDymNum(String permCtlDymNum) {
        this.permCtlDymNum = permCtlDymNum;
    }

    public String getPermCtlAppNum() {
        return permCtlAppNum;
    }

    public void setPermCtlAppNum(String permCtlAppNum) {
        this.permCtlAppNum = permCtlAppNum;
    }

    /**
     * True unless a caller turns it off, since neither constructor touches the field.
     */
    public boolean isRecordSearchLog() {
        return recordSearchLog;
    }

    public void setRecordSearchLog(boolean recordSearchLog) {
        this.recordSearchLog = recordSearchLog;
    }

    public long getSceneVersion() {
        return sceneVersion;
    }

    public void setSceneVersion(long sceneVersion) {
        this.sceneVersion = sceneVersion;
    }

    /**
     * Value equality over all eleven instance fields. The getClass test means a subclass instance
     * never equals a SearchParam, even with the same values.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        SearchParam that = (SearchParam) o;
        // Enum constants are compared with ==, which is exact for enums. Nullable objects go
        // through Objects.equals, so two nulls match, and range lists must hold equal elements in
        // the same order.
        return recordSearchLog == that.recordSearchLog && sceneVersion == that.sceneVersion
                && Objects.equals(sceneId, that.sceneId) && Objects.equals(searchObjId, that.searchObjId)
                && Objects.equals(searchContent, that.searchContent)
                && Objects.equals(permCtlDymNum, that.permCtlDymNum)
                && Objects.equals(permCtlAppNum, that.permCtlAppNum) && category == that.category
                && searchKeyLogic == that.searchKeyLogic && searchTargetType == that.searchTargetType
                && Objects.equals(searchRangFieldList, that.searchRangFieldList);
    }

    @Override
    public int hashCode() {
        // Hashes the same eleven fields equals compares, so equal params get equal hash codes.
        // Mutating a field after using the param as a hash key changes its hash.
        return Objects.hash(sceneId, searchObjId, searchContent, permCtlDymNum, permCtlAppNum, category, searchKeyLogic, searchTargetType, searchRangFieldList, recordSearchLog, sceneVersion);
    }

    @Override
    public String toString() {
        // String fields are wrapped in single quotes, so a null one prints as 'null'. The range
        // list prints through its own toString.
        return "SearchParam{" +
                "sceneId=" + sceneId +
                ", searchObjId=" + searchObjId +
                ", searchContent='" + searchContent + '\'' +
                ", permCtlDymNum='" + permCtlDymNum + '\'' +
                ", permCtlAppNum='" + permCtlAppNum + '\'' +
                ", category=" + category +
                ", searchKeyLogic=" + searchKeyLogic +
                ", searchTargetType=" + searchTargetType +
                ", searchRangFieldList=" + searchRangFieldList +
                ", recordSearchLog=" + recordSearchLog +
                ", sceneVersion=" + sceneVersion +
                '}';
    }
}
