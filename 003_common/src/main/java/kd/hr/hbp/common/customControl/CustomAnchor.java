/*
 * Sends page, parent and child data to a CustomControl at runtime: each setter adds one key/value
 * entry through HRBaseCustom.setData, and the three constructors match the base class's ways of
 * getting a control.
 */
package kd.hr.hbp.common.customControl;

import java.util.List;

import kd.bos.ext.form.control.CustomControl;

/**
 * @Descripation: 分段控件
 */
public class CustomAnchor  extends HRBaseCustom {

    public CustomAnchor(){
        super();
    }
    public CustomAnchor(CustomControl customControl) {
        super(customControl);
    }
    public CustomAnchor(String key){
        super(key);
    }

    /**
     * 页签的key值
     * @param page
     */
    public void setPage(String page){
        setData("page", page);
    }

    /**
     * 分组父节点key值
     * @param parent
     */
    public void setParent(String parent){
        setData("parent", parent);
    }

    /**
     * 所有的页签key值和分组节点key值的list
     * @param childList
     */
    public void setChildList(List<String> childList){
        // The list is stored as the object itself, unlike CustomAnchorAp, which stores its text
        // form.
        setData("childList", childList);
    }

    /**
     * 页签的name值集合和分组节点名值
     * @param childNameList
     */
    public void setChildNameList(List<String> childNameList){
        setData("childNameList", childNameList);
    }
}
