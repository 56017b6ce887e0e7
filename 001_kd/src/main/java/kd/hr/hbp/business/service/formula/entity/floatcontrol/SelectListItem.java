/*
 * Collects the entries of one dropdown list. It indexes them by show key and by unique key for
 * lookup, and keeps a list in insertion order for sorting. putIntoMapAndList is the single path
 * that fills all three. It creates each container on first use, so the getters return null until
 * an entry has been added.
 */
package kd.hr.hbp.business.service.formula.entity.floatcontrol;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.hr.hbp.common.util.HRStringUtils;

import com.google.common.collect.Lists;

/**
 * @Description: 函数示例值/公式下拉列表模型
 */
public class SelectListItem {

    /**
     * 后台id
     */
    private String id;

    /**
     * 函数跟参数比较复杂, 无法像普通的key-value形式一样, 所以加一个Key用于标识每一个Item
     */
    private String key;

    /**
     * 存放所有的显示的值的参数的map
     */
    private Map<String, SelectItem> showKeyMap;

    /**
     * 存放所有真实的参数值
     */
    private Map<String, SelectItem> uniqueKeyMap;

    /**
     * 将所有的选择值构造一个list，已备用排序
     */
    private List<SelectItem> sortItems;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Map<String, SelectItem> getShowKeyMap() {
        return showKeyMap;
    }

    public void setShowKeyMap(Map<String, SelectItem> showKeyMap) {
        this.showKeyMap = showKeyMap;
    }

    public Map<String, SelectItem> getUniqueKeyMap() {
        return uniqueKeyMap;
    }

    public void setUniqueKeyMap(Map<String, SelectItem> uniqueKeyMap) {
        this.uniqueKeyMap = uniqueKeyMap;
    }

    public List<SelectItem> getSortItems() {
        return sortItems;
    }

    public void setSortItems(List<SelectItem> sortItems) {
        this.sortItems = sortItems;
    }

    /**
     * Entries whose show key or unique key is empty are left out of that map but still appended to
     * sortItems. A duplicate key replaces the earlier map entry, while the list keeps both
     * entries.
     */
    public void putIntoMapAndList(SelectItem selectItem) {
        if (HRStringUtils.isNotEmpty(selectItem.getShowKey())) {
            if (Objects.isNull(showKeyMap)) {
                // Created lazily here, so a list that gets no keyed entries keeps this map null.
                showKeyMap = Maps.newHashMapWithExpectedSize(16);
            }
            showKeyMap.put(selectItem.getShowKey(), selectItem);
        }
        if (HRStringUtils.isNotEmpty(selectItem.getUniqueKey())) {
            if (Objects.isNull(uniqueKeyMap)) {
                uniqueKeyMap = Maps.newHashMapWithExpectedSize(16);
            }
            uniqueKeyMap.put(selectItem.getUniqueKey(), selectItem);
        }
        // The list is created on the first call whatever the keys are, so every entry added is
        // kept in sortItems.
        if (Objects.isNull(sortItems)) {
            sortItems = Lists.newArrayListWithExpectedSize(10);
        }
        sortItems.add(selectItem);
    }

}
