package kd.hr.hbp.business.domain.model.newhismodel.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 同步数据状态入参
 * Which apps to sync, which entities to skip and, per entity, which boIds to leave out. The sync
 * adds to the ignore list and the exclude lists, so both start as mutable empty collections.
 */
public class HisSyncStatusParamBo implements Serializable {

    private static final long serialVersionUID = -6049587722716393318L;

    /**
     * 应用id列表
     */
    private List<String> appIds;

    /**
     * 忽略的实体
     */
    private List<String> ignoreEntities = new ArrayList<>();

    /**
     * 实体编码 -> 排除的boId
     */
    private Map<String, List<Long>> excludeBoIdMap = new HashMap<>();

    /**
     * Null unless set, unlike the two collections below, which start empty.
     */
    public List<String> getAppIds() {
        return appIds;
    }

    public void setAppIds(List<String> appIds) {
        this.appIds = appIds;
    }

    public List<String> getIgnoreEntities() {
        return ignoreEntities;
    }

    /**
     * A replacement list must be mutable, since the sync adds to it.
     */
    public void setIgnoreEntities(List<String> ignoreEntities) {
        this.ignoreEntities = ignoreEntities;
    }

    public Map<String, List<Long>> getExcludeBoIdMap() {
        return excludeBoIdMap;
    }

    /**
     * A replacement map must be mutable, since the sync adds to it.
     */
    public void setExcludeBoIdMap(Map<String, List<Long>> excludeBoIdMap) {
        this.excludeBoIdMap = excludeBoIdMap;
    }
}
