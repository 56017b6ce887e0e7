/*
 * Wraps a CustomControl and keeps a list of key/value maps that is sent to the control in full
 * after every setData call. Subclasses add named setters on top of setData. setKey and setView
 * pass straight through to the wrapped control.
 */
package kd.hr.hbp.common.customControl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;

/**
 * @Descripation: HR自定义控件基类
 */
public class HRBaseCustom {

    private CustomControl customControl;

    private List<Map<String, Object>> data = new ArrayList<>();

    public HRBaseCustom(String key){
        customControl = new CustomControl();
        customControl.setKey(key);
    }
    public HRBaseCustom(){
        customControl = new CustomControl();
    }

    public HRBaseCustom(CustomControl customControl) {
        this.customControl = customControl;
    }


    public String getControlData(){
        return  customControl.getData();
    }
    public List<Map<String, Object>> getData() {
        return data;
    }

    /**
     * Entries are only appended, never replaced, so setting the same key twice leaves both maps in
     * the list, in call order.
     */
    public void setData(String key , Object value){
        Map<String, Object> keyMap = new HashMap<>();
        keyMap.put("key", key);
        keyMap.put("value", value);
        this.data.add(keyMap);
        customControl.setData(this.data);
    }

    public CustomControl getCoustomControl(){
        return this.customControl;
    }

    public void setKey(String key){
        this.customControl.setKey(key);
    }

    public void setView(IFormView view){
        this.customControl.setView(view);
    }

}
