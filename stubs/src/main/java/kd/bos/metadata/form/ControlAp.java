// Stand-in of the host platform class kd.bos.metadata.form.ControlAp, written from this project's callers.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

/**
 * The appearance of a control in a form definition. Every setter records its value under the
 * property's name; {@link #getProperties()} gives them back. T: the concrete appearance class.
 */
public abstract class ControlAp<T> {

    private final Map<String, Object> properties = new LinkedHashMap<>();

    protected void set(String name, Object value) {
        properties.put(name, value);
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public String getId() {
        return (String) properties.get("id");
    }

    public void setId(String id) {
        set("id", id);
    }

    public String getKey() {
        return (String) properties.get("key");
    }

    public void setKey(String key) {
        set("key", key);
    }

    public LocaleString getName() {
        return (LocaleString) properties.get("name");
    }

    public void setName(LocaleString name) {
        set("name", name);
    }

    public void setWidth(LocaleString width) {
        set("width", width);
    }

    public void setHeight(LocaleString height) {
        set("height", height);
    }

    public void setParentId(String parentId) {
        set("parentId", parentId);
    }

    public void setIndex(int index) {
        set("index", index);
    }

    public void setHidden(boolean hidden) {
        set("hidden", hidden);
    }

    public void setVisible(String visible) {
        set("visible", visible);
    }

    public void setLock(String lock) {
        set("lock", lock);
    }

    public void setInherit(boolean inherit) {
        set("inherit", inherit);
    }

    public void setGrow(int grow) {
        set("grow", grow);
    }

    public void setShrink(int shrink) {
        set("shrink", shrink);
    }

    public void setRadius(String radius) {
        set("radius", radius);
    }

    public void setStyle(Style style) {
        set("style", style);
    }

    public void setForeColor(String foreColor) {
        set("foreColor", foreColor);
    }

    public void setBackColor(String backColor) {
        set("backColor", backColor);
    }

    public void setFontSize(int fontSize) {
        set("fontSize", fontSize);
    }

    public void setAlignSelf(String alignSelf) {
        set("alignSelf", alignSelf);
    }

    public void setTextAlign(String textAlign) {
        set("textAlign", textAlign);
    }

    public void setZIndex(int zIndex) {
        set("zIndex", zIndex);
    }

    /** The runtime control for this appearance, under the same key. */
    public Control createControl() {
        Control control = new Control();
        control.setKey(getKey());
        return control;
    }
}
