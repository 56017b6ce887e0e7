/*
 * Aggregates a complete search scene: its identity and name, the searched object id, the default
 * category, keyword logic and prompt, a version, and three lists of child configuration for
 * fields, ranges and filters. The constructor fills only the scalar defaults, so the lists,
 * description and version are set afterwards through setters. equals and hashCode cover every
 * field, including the three lists, and ranges compare by content, while field and filter entries,
 * which define no equals, compare by identity. The nested types all implement Serializable, which
 * serializing a scene together with its lists depends on.
 */
package kd.hr.hbp.common.model.smartsearch.scene;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import kd.hr.hbp.common.enums.smartsearch.SearchCategoryEnum;
import kd.hr.hbp.common.enums.smartsearch.SearchKeyLogicEnum;

/**
 * 搜索场景实体
 */
public class SearchSceneBo implements Serializable{
    /**
     * Must stay unchanged for instances serialized earlier to deserialize again.
     */
    private static final long serialVersionUID = 4396590374652459020L;
    /**
     * 场景ID
     */
    private Long sceneId;
    /**
     * 场景名称
     */
    private String sceneName;
    /**
     * 被搜索实体ID
     */
    private Long searchObjId;
    /**
     * 默认搜索类别
     */
    private SearchCategoryEnum defCategory;
    /**
     * 默认搜索关键字逻辑
     */
    private SearchKeyLogicEnum defSearchKeyLogic;
    /**
     * 搜索场景描述
     */
    private String description;
    /**
     * 默认搜索提示词
     */
    private String defSearchPrompt;
    /**
     * 搜索字段范围列表
     */
    private List<SearchFieldBo> searchFieldList;
    /**
     * 搜索范围列表
     */
    private List<SearchRangeBo> searchRangeList;
    /**
     * 搜索过滤规则列表
     */
    private List<SearchFilterBo> searchFilterList;
    /**
     * 搜索场景版本
     */
    private long sceneVersion;

    public SearchSceneBo() {
    }

    /**
     * The description, the three lists and sceneVersion are not parameters, so the lists stay null
     * and sceneVersion stays 0 until they are set.
     */
    public SearchSceneBo(Long sceneId, String sceneName, Long searchObjId, SearchCategoryEnum defCategory,
                         SearchKeyLogicEnum defSearchKeyLogic, String defSearchPrompt) {
        this.sceneId = sceneId;
        this.sceneName = sceneName;
        this.searchObjId = searchObjId;
        this.defCategory = defCategory;
        this.defSearchKeyLogic = defSearchKeyLogic;
        this.defSearchPrompt = defSearchPrompt;
    }

    public Long getSceneId() {
        return sceneId;
    }

    public void setSceneId(Long sceneId) {
        this.sceneId = sceneId;
    }

    public String getSceneName() {
        return sceneName;
    }

    public void setSceneName(String sceneName) {
        this.sceneName = sceneName;
    }

    public Long getSearchObjId() {
        return searchObjId;
    }

    public void setSearchObjId(Long searchObjId) {
        this.searchObjId = searchObjId;
    }

    public SearchCategoryEnum getDefCategory() {
        return defCategory;
    }

    public void setDefCategory(SearchCategoryEnum defCategory) {
        this.defCategory = defCategory;
    }

    public SearchKeyLogicEnum getDefSearchKeyLogic() {
        return defSearchKeyLogic;
    }

    public void setDefSearchKeyLogic(SearchKeyLogicEnum defSearchKeyLogic) {
        this.defSearchKeyLogic = defSearchKeyLogic;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<SearchRangeBo> getSearchRangeList() {
        return searchRangeList;
    }

    public void setSearchRangeList(List<SearchRangeBo> searchRangeList) {
        this.searchRangeList = searchRangeList;
    }

    public List<SearchFilterBo> getSearchFilterList() {
        return searchFilterList;
    }

    public void setSearchFilterList(List<SearchFilterBo> searchFilterList) {
        this.searchFilterList = searchFilterList;
    }

    /**
     * Returns the stored list itself, so edits made through it change the equals and hashCode
     * results for this scene.
     */
    public List<SearchFieldBo> getSearchFieldList() {
        return searchFieldList;
    }

    public void setSearchFieldList(List<SearchFieldBo> searchFieldList) {
        this.searchFieldList = searchFieldList;
    }

    public String getDefSearchPrompt() {
        return defSearchPrompt;
    }

    public void setDefSearchPrompt(String defSearchPrompt) {
        this.defSearchPrompt = defSearchPrompt;
    }

    public long getSceneVersion() {
        return sceneVersion;
    }

    /**
     * The version is a primitive long, so an unset version reads as 0 and cannot be told apart
     * from an explicit 0.
     */
    public void setSceneVersion(long sceneVersion) {
        this.sceneVersion = sceneVersion;
    }

    @Override
    public String toString() {
        // Nested lists print through their elements' own toString; SearchFieldBo and
        // SearchFilterBo do not override it, so those entries print as the class name plus an
        // identity hash, while range entries print their contents.
        return "SearchSceneBo{" +
                "sceneId=" + sceneId +
                ", sceneName='" + sceneName + '\'' +
                ", searchObjId=" + searchObjId +
                ", defCategory=" + defCategory +
                ", defSearchKeyLogic=" + defSearchKeyLogic +
                ", description='" + description + '\'' +
                ", defSearchPrompt='" + defSearchPrompt + '\'' +
                ", searchFieldList=" + searchFieldList +
                ", searchRangeList=" + searchRangeList +
                ", searchFilterList=" + searchFilterList +
                ", sceneVersion=" + sceneVersion +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SearchSceneBo that = (SearchSceneBo) o;
        // sceneVersion and the enums are compared with ==, and everything else goes through
        // Objects.equals, so two nulls match. For example, two scenes built from the same values
        // but holding separately created SearchFieldBo entries with identical content are not
        // equal, because those entries fall back to identity.
        return sceneVersion == that.sceneVersion && Objects.equals(sceneId, that.sceneId) && Objects.equals(sceneName, that.sceneName) && Objects.equals(searchObjId, that.searchObjId) && defCategory == that.defCategory && defSearchKeyLogic == that.defSearchKeyLogic && Objects.equals(description, that.description) && Objects.equals(defSearchPrompt, that.defSearchPrompt) && Objects.equals(searchFieldList, that.searchFieldList) && Objects.equals(searchRangeList, that.searchRangeList) && Objects.equals(searchFilterList, that.searchFilterList);
    }

    @Override
    public int hashCode() {
        // Objects.hash boxes sceneVersion and combines all eleven values in order, so any change
        // to a nested list changes the result, and a scene used as a hash key must not be modified
        // while stored.
        return Objects.hash(sceneId, sceneName, searchObjId, defCategory, defSearchKeyLogic, description, defSearchPrompt, searchFieldList, searchRangeList, searchFilterList, sceneVersion);
    }
}
