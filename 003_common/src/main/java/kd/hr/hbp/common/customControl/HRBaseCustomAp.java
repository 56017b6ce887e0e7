/*
 * Wraps a CustomControlAp so that the metadata for custom controls can be set through one class.
 * Subclasses fix the control schema in their constructor and add named setters that call
 * setConfigItem. That method appends a key/value map to configItems and then sends the whole list
 * to the wrapped metadata. The remaining setters pass one layout or style value straight through.
 * getCustomControlAp exposes the wrapped object for callers that need it directly.
 */
package kd.hr.hbp.common.customControl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.CtlSchemaInfo;
import kd.bos.ext.metadata.form.control.CustomControlAp;
import kd.bos.metadata.form.Style;

/**
 * @Descripation: 自定义控件元数据基类
 */
public class HRBaseCustomAp {
    private CustomControlAp customControlAp;

    /**
     * String-only counterpart of HRBaseCustom's data list; it starts empty and only grows.
     */
    private List<Map<String,String>> configItems = new ArrayList<Map<String,String>>();

    public HRBaseCustomAp(){
        customControlAp = new CustomControlAp();
    }

    public HRBaseCustomAp(CustomControlAp customControlAp){
        this.customControlAp = customControlAp;
    }

    public void setKey(String key) {
        customControlAp.setKey(key);
    }

    public void setId(String id){
        customControlAp.setId(id);
    }

    public void setCtlSchema(String ctlSchema){
        // Lowercases with Locale.ROOT so the result does not depend on the default locale; e.g.
        // "Anchor" becomes "anchor" for both of the first two arguments. A null name throws
        // NullPointerException.
        CtlSchemaInfo ctlSchemaInfo = new CtlSchemaInfo(ctlSchema.toLowerCase(Locale.ROOT),ctlSchema.toLowerCase(Locale.ROOT),"kingdee","hr");
        customControlAp.setCtlSchemaInfo(ctlSchemaInfo);
    }

    public void setConfigItem(String key ,String value){
        Map<String, String> configItem =  new HashMap<>();
        configItem.put("key", key);
        configItem.put("value", value);
        this.configItems.add(configItem);
        // The full list is passed on every call, so the items handed over include every item added
        // so far, duplicates of a key included.
        customControlAp.setConfigItems(configItems);
    }

    public void setConfigItems(List<Map<String,String>> configItems) {
        // Replaces the metadata's items without touching configItems, so a later setConfigItem
        // call sends the internal list in place of this one.
        customControlAp.setConfigItems(configItems);
    }

    public void createControl() {
        customControlAp.createControl();
    }

    public CustomControlAp getCustomControlAp() {
        return customControlAp;
    }

    public void setAlignSelf(String alignSelf) {
        customControlAp.setAlignSelf(alignSelf);
    }

    public void setBackColor(String backColor) {
        customControlAp.setBackColor(backColor);
    }

    public void setFontSize(int fontsize) {
        customControlAp.setFontSize(fontsize);
    }

    public void setForeColor(String foreColor) {
        customControlAp.setForeColor(foreColor);
    }

    public void setGrow(int grow) {
        customControlAp.setGrow(grow);
    }

    public void setHeight(LocaleString height) {
        customControlAp.setHeight(height);
    }

    public void setHidden(boolean hidden) {
        customControlAp.setHidden(hidden);
    }

    public void setIndex(int index) {
        customControlAp.setIndex(index);
    }

    public void setInherit(boolean isInherit) {
        customControlAp.setInherit(isInherit);
    }

    public void setLock(String lock) {
        customControlAp.setLock(lock);
    }

    public void setParentId(String parentId) {
        customControlAp.setParentId(parentId);
    }

    public void setRadius(String radius) {
        customControlAp.setRadius(radius);
    }

    public void setShrink(int shrink) {
        customControlAp.setShrink(shrink);
    }

    public void setStyle(Style style) {
        customControlAp.setStyle(style);
    }

    public void setTextAlign(String textAlign) {
        customControlAp.setTextAlign(textAlign);
    }

    public void setVisible(String visible) {
        customControlAp.setVisible(visible);
    }

    public void setWidth(LocaleString width) {
        customControlAp.setWidth(width);
    }

    public void setZIndex(int zIndex) {
        customControlAp.setZIndex(zIndex);
    }
}
