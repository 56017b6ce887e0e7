/*
 * Holds the design-time metadata for the anchor control: the constructor fixes the control schema
 * as "anchor" and each setter appends one config item through HRBaseCustomAp.setConfigItem.
 */
package kd.hr.hbp.common.customControl;

import java.util.List;

/**
 * @Descripation: 分段控件元数据
 */
public class CustomAnchorAp extends HRBaseCustomAp {

    public CustomAnchorAp(){
        super();
        setCtlSchema("anchor");
    }

    /**
     * 页签的key值
     * @param page
     */
    public void setPage(String page){
        setConfigItem("page", page);
    }

    /**
     * 分组父节点key值
     * @param parent
     */
    public void setParent(String parent){
        setConfigItem("parent", parent);
    }

    /**
     * 所有的页签key值和分组节点key值的list
     * @param childList
     */
    public void setChildList(List childList){
        // Config items hold only strings, so lists are stored via toString, e.g. [a, b]; a null
        // list throws NullPointerException.
        setConfigItem("childList", childList.toString());
    }

    /**
     * 页签的name值集合和分组节点名值
     * @param childNameList
     */
    public void setChildNameList(List childNameList){
        setConfigItem("childNameList", childNameList.toString());
    }
}
