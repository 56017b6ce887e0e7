/*
 * Builds metadata for the deletable label with the "dellabel" schema and its text as a config
 * item.
 */
package kd.hr.hbp.common.customControl;

/**
 * @Descripation: 可删除标签元数据
 */
public class CustomDelLabelAp  extends HRBaseCustomAp {

    public CustomDelLabelAp(){
        super();
        setCtlSchema("dellabel");
    }

    /**
     * 设置标签文字
     * @param text
     */
    public void setText(String text){
        setConfigItem("text", text);
    }

    @Override
    public void setKey(String key) {
        // No default text is derived from the key here.
        super.setKey(key);
    }
}
