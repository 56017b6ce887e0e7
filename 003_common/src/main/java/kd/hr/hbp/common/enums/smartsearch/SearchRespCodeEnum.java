/*
 * Defines search response codes as strings paired with multilingual messages; getCode gives the
 * code, getMsg the message bridge, and getLocalMsg the message text resolved through the bridge's
 * locale string.
 */
package kd.hr.hbp.common.enums.smartsearch;

import kd.hr.hbp.common.model.MultiLangEnumBridge;

/**
 * @Description
 * 搜索返回码及异常信息枚举
 */
public enum SearchRespCodeEnum {

    SUCCESS("200",new MultiLangEnumBridge("成功","SearchRespCodeEnum_0","hrmp-hbp-common")),
    NOT_FOUND("400",new MultiLangEnumBridge("未找到数据","SearchRespCodeEnum_1","hrmp-hbp-common")),
    FAIL("500",new MultiLangEnumBridge("失败","SearchRespCodeEnum_2","hrmp-hbp-common")),
    PARAM_ERROR("501",new MultiLangEnumBridge("请求参数错误","SearchRespCodeEnum_3","hrmp-hbp-common")),
    SCENE_CONFIG_MODIFY("600",new MultiLangEnumBridge("搜索场景配置已修改","SearchRespCodeEnum_4","hrmp-hbp-common"));

    private String code;

    private MultiLangEnumBridge msg;

    public String getCode() {
        return code;
    }

    public MultiLangEnumBridge getMsg() {
        return msg;
    }

    /**
     * Resolves the text on every call rather than caching it, so no per-locale state is kept in
     * the enum.
     */
    public String getLocalMsg(){
        return this.msg.getLocaleString().getLocaleValue();
    }

    SearchRespCodeEnum(String code, MultiLangEnumBridge msg){
        this.code = code;
        this.msg = msg;
    }

}
