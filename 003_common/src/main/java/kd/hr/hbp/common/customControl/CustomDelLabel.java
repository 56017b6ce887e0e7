/*
 * Sets a runtime label's text as a data entry, defaulting it to the key.
 */
package kd.hr.hbp.common.customControl;

import kd.bos.ext.form.control.CustomControl;

/**
 * @Descripation: 自定义标签，可以删除
 */
public class CustomDelLabel extends HRBaseCustom {

    public CustomDelLabel(){
        super();
    }

    public CustomDelLabel(CustomControl control){
        super(control);
    }

    public CustomDelLabel(String key){
        super(key);
    }
    /**
     * 设置标签文字
     * @param text
     */
    public void setText(String text){
        setData("text", text);
    }

    @Override
    public void setKey(String key) {
        super.setKey(key);
        // The String constructor sets the key on the control directly and skips this override, so
        // only explicit setKey calls add the text.
        setText(key);//默认text和key相同
    }
}
