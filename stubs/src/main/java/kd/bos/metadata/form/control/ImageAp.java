// Stand-in of the host platform class kd.bos.metadata.form.control.ImageAp, written from this project's callers.
package kd.bos.metadata.form.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.ControlAp;

public class ImageAp extends ControlAp<ImageAp> {

    public void setBusyTip(LocaleString busyTip) {
        set("busyTip", busyTip);
    }

    public void setButtonStyle(int buttonStyle) {
        set("buttonStyle", buttonStyle);
    }

    public void setClickable(boolean clickable) {
        set("clickable", clickable);
    }

    public void setCommitValidate(boolean commitValidate) {
        set("commitValidate", commitValidate);
    }

    public void setDropdownItemsType(int dropdownItemsType) {
        set("dropdownItemsType", dropdownItemsType);
    }

    public void setFollowTheme(boolean followTheme) {
        set("followTheme", followTheme);
    }

    public void setImageKey(String imageKey) {
        set("imageKey", imageKey);
    }

    public void setImgHeight(String imgHeight) {
        set("imgHeight", imgHeight);
    }

    public void setImgWidth(String imgWidth) {
        set("imgWidth", imgWidth);
    }

    public void setOperationKey(String operationKey) {
        set("operationKey", operationKey);
    }

    public void setTakeCert(boolean takeCert) {
        set("takeCert", takeCert);
    }

    public void setImageHoverKey(String imageHoverKey) {
        set("imageHoverKey", imageHoverKey);
    }

    public void setImageZoom(boolean imageZoom) {
        set("imageZoom", imageZoom);
    }
}
