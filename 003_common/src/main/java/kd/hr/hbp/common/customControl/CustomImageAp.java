package kd.hr.hbp.common.customControl;

/**
 * @Descripation: 自定义头像元数据
 */
public class CustomImageAp  extends HRBaseCustomAp {

    public CustomImageAp(){
        super();
        // Stored in lower case, as "avatar".
        setCtlSchema("avatar");
    }

    /**
     * 设置文本信息
     * 人名
     * @param personName
     */
    public void setPersonName(String personName){
        setConfigItem("personName", personName);
    }

    /**
     * 访问目录的请求路径
     * 例如：servlet/fileDownload?filePath=/tmp/xxx
     * @param path
     */
    public void setPath(String path){
        setConfigItem("path", path);
    }

    /**
     * 头像删除符号的样式
     * MINUSSIGN、MULTIPLICATIONSIGN
     * @param style
     */
    public void setDelStyle(String style){
        // Stored as a plain string; ImageDelStyle.name() gives the listed values.
        setConfigItem("delStyle", style);
    }
}
