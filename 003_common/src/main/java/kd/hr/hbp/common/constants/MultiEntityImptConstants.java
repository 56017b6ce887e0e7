/*
 * Gathers the keys used when importing data into a main entity together with its associated
 * entities: entity numbers of the start and template forms, field and entry keys, template-type
 * and scope fields, and the keys of parameters in the import form. The values are plain strings
 * and one int that callers read, and nothing here holds state.
 */
package kd.hr.hbp.common.constants;

/**
 * 多实体导入常量。
 */
public interface MultiEntityImptConstants {
    /**
     * 分隔符
     */
    String SEPARATOR = "#";

    /**
     * 提示信息，sessionId的Key
     */
    String KEY_MSIMPORTDATA = "msimportdata";

    /**
     * 业务对象标识，bos导入模板
     */
    String ENTITY_BOS_IMPORT = "bos_importtemplate";

    /**
     * 树形表格实体的标准树形表单
     */
    String FIELD_TREE_ENTRY = "treeentryentity";

    String ENTITY_MULTIENTITYIMPTSTART = "hrcs_multientityimptstart";

    String ENTITY_MULTIENTITYIMPTMPL = "hrcs_multientityimptmpl";

    /**
     * Dotted keys like this one name a property reached through reference fields, read left to
     * right: mainentitytmpl, then its bizobject, then that object's number.
     */
    String FIELD_MAIN_BIZOBJ_NUMBER = "mainentitytmpl.bizobject.number";

    String FIELD_ASSOC_BIZOBJ_NUMBER = "assocentitytmpl.bizobject.number";

    String FIELD_MAINENTITYTMPL = "mainentitytmpl";

    String FIELD_ASSOCENTITYTMPL = "assocentitytmpl";

    String ENTRY_ASSOCENTITYTMPLENTRY = "assocentitytmplentry";

    String FIELD_BIZOBJ_NUMBER = "bizobject.number";

    String ENTITY_DLMULTIENTITYTMPL = "hrcs_dlmultientitytmpl";

    String HRMP_HBP_FORMPLUGIN = "hrmp-hbp-formplugin";

    /**
     * 导入模板，主实体唯一值
     */
    String MAIN_ENTITY_UNIQUE_VAL = "mainentityuniqueval";

    /**
     * 导入模板，从实体关联主实体的字段
     */
    String SUB_ENTITY_UNIQUE_VAL = "entityuniqueval";

    /**
     * 适用范围
     */
    String APPLY_SCOPE = "applyscope";
    /**
     * 适用用户
     */
    String APPLY_USER = "users.fbasedataid.id";
    /**
     * 模板类型
     */
    String TEMPLATE_TYPE = "tmpltype";

    String IMPORT_NEW_TYPE = "new";

    int INT_FIVE = 5;

    // key值打印日志
    String KEY_FIELDS = "KeyFields";

    // bos导入，表单业务对象中的参数，导入的值为新增
    String KEY_NEW = "radiofield";

    // bos导入，表单业务对象中的参数，导入的值为覆盖
    String KEY_OVERRIDE = "radiofield1";

    // bos导入，表单业务对象中的参数，导入的值为覆盖新增
    String KEY_OVERRIDENEW = "radiofield2";

    // 列表名称
    String LIST_NAME = "ListName";

    // 多语种
    String MULTILANG = "multilang";
}
