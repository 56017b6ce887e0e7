/*
 * Represents a formula function as a tree node: its key, return type, description, definition,
 * example, parameters, imports, body expression, and the display strings the editor shows. Three
 * static factories fill it from stored data. The two getFunctionItem overloads read a form model
 * or a DynamicObject, set category FC and derive visibility from the enable and status fields.
 * buildFunctionItem reads a richer DynamicObject, collects imports and the body, renders a
 * description from a Freemarker template, and composes a signature such as SUM(a,b) through
 * appendParams. In all three factories the parameters come from
 * FormulaDataServiceHelper.getParamItems over the params entry.
 */
package kd.hr.hbp.business.service.formula.entity.item;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.hr.hbp.business.service.formula.entity.freemarker.FormulaDescFreemarkerVO;
import kd.hr.hbp.business.service.formula.helper.FormulaDataServiceHelper;
import kd.hr.hbp.business.service.formula.helper.FormulaFreemarkerHelper;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.lang3.StringUtils;

public class FunctionItem extends TreeNodeItem {

    private static final long serialVersionUID = 1921489792113949615L;

    /**
     * Freemarker template used by buildFunctionItem to render funcDescription.
     */
    private static final String TEMPLATE_NAME = "FormulaEditDesc";
    /**
     * 函数标识,ex：SUM
     */
    private String funkey;
    /**
     * 函数返回值值类型
     */
    private String funcDataType;
    /**
     * 函数描述
     */
    private String description;
    /**
     * 函数定义
     */
    private String define;
    /**
     * 函数示例
     */
    private String example;
    /**
     * 是否为定制函数
     */
    private boolean isCustomFunction;
    /**
     * 函数参数
     */
    private List<ParamItem> params;

    /**
     * buildFunctionItem leaves this null when there are no import entries; otherwise it holds
     * trimmed, non-blank package names.
     */
    private Set<String> importPackages;

    private String funcexp;

    protected List<FunctionItem> children;

    /**
     * 函数描述（生成）
     */
    private String funcDescription;
    /**
     * 函数全名描述（编辑器左侧名称）
     */
    private String funcFullName;

    public String getFuncDescription() {
        return funcDescription;
    }

    public void setFuncDescription(String funcDescription) {
        this.funcDescription = funcDescription;
    }

    public String getFunkey() {
        return funkey;
    }

    public void setFunkey(String funkey) {
        this.funkey = funkey;
    }

    public String getFuncexp() {
        return funcexp;
    }

    public void setFuncexp(String funcexp) {
        this.funcexp = funcexp;
    }

    public Set<String> getImportPackages() {
        return importPackages;
    }

    public void setImportPackages(Set<String> importPackages) {
        this.importPackages = importPackages;
    }

    public List<FunctionItem> getChildren() {
        return children;
    }

    public void setChildren(List<FunctionItem> children) {
        this.children = children;
    }

    public FunctionItem() {
        super();
    }

    public String getFuncFullName() {
        return funcFullName;
    }

    public void setFuncFullName(String funcFullName) {
        this.funcFullName = funcFullName;
    }

    public FunctionItem(String itemCategory, String id, String parentId, String name, String uniqueCode,
                        String funcDataType, String description, String define, String example, List<ParamItem> params) {
        this(itemCategory, id, parentId, name, uniqueCode, funcDataType, description, define, example, false, params);
    }

    public FunctionItem(String itemCategory, String id, String parentId, String name, String uniqueCode, String funcDataType,
                        String description, String define, String example, boolean isCustomFunction, List<ParamItem> params) {
        super(itemCategory, id, parentId, name, uniqueCode);
        this.funcDataType = funcDataType;
        this.description = description;
        this.define = define;
        this.example = example;
        this.isCustomFunction = isCustomFunction;
        this.params = params;
    }

    public String getFuncDataType() {
        return funcDataType;
    }

    public void setFuncDataType(String funcDataType) {
        this.funcDataType = funcDataType;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDefine() {
        return define;
    }

    public void setDefine(String define) {
        this.define = define;
    }

    public String getExample() {
        return example;
    }

    public void setExample(String example) {
        this.example = example;
    }

    public List<ParamItem> getParams() {
        return params;
    }

    public void setParams(List<ParamItem> params) {
        this.params = params;
    }

    public boolean isCustomFunction() {
        return isCustomFunction;
    }

    public void setCustomFunction(boolean isCustomFunction) {
        this.isCustomFunction = isCustomFunction;
    }

    /**
     * 将函数模型转为函数项
     */
    public static FunctionItem getFunctionItem(IDataModel model) {
        FunctionItem functionItem = new FunctionItem();
        functionItem.setItemCategory("FC");
        functionItem.setId(String.valueOf(model.getValue("id")));
        DynamicObject group = (DynamicObject) model.getValue("group");
        // Without a group, the parent id is left unset instead of failing.
        if (Objects.nonNull(group)) {
            functionItem.setParentId(group.getString("number"));
        }
        // String.valueOf turns a missing value into the text "null" rather than null, here and in
        // the following fields.
        functionItem.setName(String.valueOf(model.getValue("name")));
        functionItem.setUniqueCode(String.valueOf(model.getValue("uniqueCode")));
        functionItem.setFuncDataType(String.valueOf(model.getValue("funcdatatype")));
        functionItem.setDescription(String.valueOf(model.getValue("description")));
        functionItem.setDefine(String.valueOf(model.getValue("define")));
        functionItem.setExample(String.valueOf(model.getValue("example")));
        functionItem.setParams(FormulaDataServiceHelper.getParamItems(model.getEntryEntity("params")));
        // The function is shown only when enable is "1" and status is "C"; any other pair hides
        // it.
        functionItem.setShow("1".equals(String.valueOf(model.getValue("enable"))) && "C".equals(String.valueOf(model.getValue("status"))));
        return functionItem;
    }

    /**
     * 将函数动态对象转为函数项
     */
    public static FunctionItem getFunctionItem(DynamicObject dy) {
        FunctionItem functionItem = new FunctionItem();
        functionItem.setItemCategory("FC");
        functionItem.setId(String.valueOf(dy.getLong("id")));
        // The group number is read through a dotted path on the group reference; as in the model
        // version, a missing value becomes the text "null".
        functionItem.setParentId(String.valueOf(dy.getString("group.number")));
        functionItem.setName(String.valueOf(dy.getString("name")));
        functionItem.setUniqueCode(String.valueOf(dy.getString("uniqueCode")));
        functionItem.setFuncDataType(String.valueOf(dy.getString("funcdatatype")));
        functionItem.setDescription(String.valueOf(dy.getString("description")));
        functionItem.setDefine(String.valueOf(dy.getString("define")));
        functionItem.setExample(String.valueOf(dy.getString("example")));
        functionItem.setParams(FormulaDataServiceHelper.getParamItems(dy.getDynamicObjectCollection("params")));
        // Same visibility rule as the model version; comparing from the literal side keeps a null
        // field from throwing.
        functionItem.setShow("1".equals(dy.getString("enable")) && "C".equals(dy.getString("status")));
        return functionItem;
    }

    /**
     * 将函数动态对象转为函数项构建
     */
    public static FunctionItem buildFunctionItem(DynamicObject dy) {
        // Unlike the other two factories, this one sets neither the category nor visibility, but
        // it does fill the parent name and funkey.
        FunctionItem functionItem = new FunctionItem();
        functionItem.setParentId(dy.getString("group.number"));
        functionItem.setParentName(dy.getString("group.name"));
        functionItem.setId((String.valueOf(dy.getLong("id"))));
        functionItem.setFunkey(dy.getString("funkey"));
        functionItem.setName(dy.getString("name"));
        functionItem.setUniqueCode(dy.getString("uniqueCode"));
        functionItem.setFuncDataType(dy.getString("funcdatatype"));
        // Description, example and the body fall back to an empty string when the object lacks the
        // property, so the example check further down sees "" rather than failing.
        functionItem.setDescription(dy.containsProperty("description") ? dy.getString("description") : "");
        functionItem.setDefine(dy.getString("define"));
        functionItem.setExample(dy.containsProperty("example") ? dy.getString("example") : "");
        functionItem.setParams(FormulaDataServiceHelper.getParamItems(dy.getDynamicObjectCollection("params")));
        //导入包
        DynamicObjectCollection importEntry = dy.containsProperty("importentry") ? dy.getDynamicObjectCollection("importentry") : null;
        // Blank import codes are skipped and the rest are trimmed before adding, so "
        // java.util.List" and "java.util.List" count once in the set.
        if (importEntry != null && importEntry.size() > 0) {
            Set<String> importPackages = new HashSet<>(importEntry.size());
            for (DynamicObject entry : importEntry) {
                String packageName = entry.getString("importcode");
                if (HRStringUtils.isNotEmpty(packageName)) {
                    importPackages.add(packageName.trim());
                }
            }
            functionItem.setImportPackages(importPackages);
        }
        //函数body
        functionItem.setFuncexp(dy.containsProperty("funcexp") ? dy.getString("funcexp") : "");
        //有示例时生成函数描述
        functionItem.setFuncDescription(StringUtils.isNotEmpty(functionItem.getExample())
                ? FormulaFreemarkerHelper.getFreemarkerString(new FormulaDescFreemarkerVO(functionItem), TEMPLATE_NAME)
                : "");
        // The description template above gets this item only after its other fields are filled.
        // The signature is then the funkey, the list from appendParams and a closing parenthesis:
        // SUM with parameters a and b gives SUM(a,b), and SUM with no parameters gives SUM(). A
        // null funkey is appended as the text "null".
        StringBuilder value = new StringBuilder();
        value.append(functionItem.getFunkey());
        appendParams(value, functionItem.getParams());
        value.append(')');
        functionItem.setFuncFullName(value.toString());
        return functionItem;
    }

    /**
     * Writes the opening parenthesis and the comma-separated parameter names but not the closing
     * one, which the caller must add. A null or empty list leaves just "(", and an empty name
     * leaves an empty slot, as in F(a,).
     */
    public static void appendParams(StringBuilder value, List<ParamItem> paramList) {
        value.append('(');
        if (paramList != null && paramList.size() > 0) {
            int size = paramList.size();
            for (int i = 0; i < size; i++) {
                if (i != 0) {
                    value.append(',').append(paramList.get(i).getParamName());
                }
                else {
                    value.append(paramList.get(i).getParamName());
                }
            }
        }
    }
}
