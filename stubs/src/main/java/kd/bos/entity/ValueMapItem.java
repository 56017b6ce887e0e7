// Stand-in of the host platform class kd.bos.entity.ValueMapItem, written from this project's callers.
package kd.bos.entity;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

/** One item of a combo field: the stored value and its shown name. */
public class ValueMapItem implements Serializable {
    private String imageKey;
    private String value;
    private LocaleString name;

    public ValueMapItem() {
    }

    public ValueMapItem(String imageKey, String value, LocaleString name) {
        this.imageKey = imageKey;
        this.value = value;
        this.name = name;
    }

    public String getImageKey() { return imageKey; }
    public void setImageKey(String imageKey) { this.imageKey = imageKey; }
    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
    public LocaleString getName() { return name; }
    public void setName(LocaleString name) { this.name = name; }
}
