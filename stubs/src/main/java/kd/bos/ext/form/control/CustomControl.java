// Stand-in of the host platform class kd.bos.ext.form.control.CustomControl, written from this project's callers.
package kd.bos.ext.form.control;

import com.alibaba.fastjson.JSON;

import kd.bos.form.IFormView;

/** A custom client control; the data last given to it is what it would send to the client, kept as JSON. */
public class CustomControl {
    private String key;
    private IFormView view;
    private String data;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public void setData(Object data) {
        this.data = data == null ? null : JSON.toJSONString(data);
    }

    public String getData() {
        return data;
    }
}
