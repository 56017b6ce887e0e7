/*
 * Passes a person's name, image request path, identity text and delete-mark style to a runtime
 * avatar control, each as one key/value data entry via HRBaseCustom.setData.
 */
package kd.hr.hbp.common.customControl;

import kd.bos.ext.form.control.CustomControl;

/**
 * @Descripation: 展示图片控件，头像
 */
public class CustomImage extends HRBaseCustom {

    public CustomImage(CustomControl customControl) {
        super(customControl);
    }

    public CustomImage() {
        super();
    }

    public CustomImage(String key) {
        super(key);
    }

    /**
     * 设置文本信息
     * 人名
     * @param personName
     */
    public void setPersonName(String personName){
        setData("personName", personName);
    }

    /**
     * 访问目录的请求路径
     * 例如：servlet/fileDownload?filePath=/tmp/xxx
     * @param path
     */
    public void setPath(String path){
        setData("path", path);
    }

    /**
     * 身份称谓
     * @param identityPath
     */
    public void setIdentityPath(String identityPath) {
        setData("identityPath", identityPath);
    }

    /**
     * 头像删除符号的样式
     * MINUSSIGN、MULTIPLICATIONSIGN
     * @param style
     */
    public void setDelStyle(String style){
        // Takes a plain string; the ImageDelStyle enum names the values MINUSSIGN and
        // MULTIPLICATIONSIGN, e.g. pass ImageDelStyle.MINUSSIGN.name().
        setData("delStyle", style);
    }

}
