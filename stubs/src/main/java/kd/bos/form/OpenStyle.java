// Stand-in of the host platform class kd.bos.form.OpenStyle, written from this project's callers.
package kd.bos.form;

import java.io.Serializable;

/** How a form is to be shown: the show type and the container key it goes into. */
public class OpenStyle implements Serializable {

    private static final long serialVersionUID = 1L;

    private ShowType showType = ShowType.Default;
    private String targetKey;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    public String getTargetKey() {
        return targetKey;
    }

    public void setTargetKey(String targetKey) {
        this.targetKey = targetKey;
    }
}
