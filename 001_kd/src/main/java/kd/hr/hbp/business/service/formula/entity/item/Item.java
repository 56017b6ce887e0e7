/*
 * Base of the items shown in the formula editor: a serializable record of category, name, unique
 * code and id, plus two regex checks that subclasses use. checkCodeValidate tests a unique code
 * against the allowed characters only while checkUniqueCode is true. checkNameValidate rejects
 * names that contain operator or delimiter symbols.
 */
package kd.hr.hbp.business.service.formula.entity.item;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @Description : item的父类，item是在公式编辑器中显示的数据项
 */
public class Item implements Serializable {

    private static final long serialVersionUID = -3788362228392690395L;

    private static final String JAVA_VARIABLE_REGULAR = "^[$\\u4e00-\\u9fa5_a-zA-Z0-9]+$";

    private static final Pattern JAVA_VARIABLE_PATTERN = Pattern.compile(JAVA_VARIABLE_REGULAR);

    /**
     * Matches any single minus, double quote, slash, backslash, plus, equals, asterisk,
     * parenthesis, angle bracket, square bracket or comma.
     */
    private static final String INVALID_SYMBOL_REGULAR = "[-\"/\\\\+=*()<>\\[\\],]";

    private static final Pattern INVALID_SYMBOL_PATTERN = Pattern.compile(INVALID_SYMBOL_REGULAR);

    /**
     * 类别
     */
    protected String itemCategory;

    /**
     * 名称：中文名称
     */
    protected String name;
    /**
     * When false, checkCodeValidate accepts any code without applying the pattern.
     */
    protected boolean checkUniqueCode = true;
    /**
     * 编码： 作为唯一标识
     */
    protected String uniqueCode;
    /**
     * id
     */
    protected String id;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUniqueCode() {
        return uniqueCode;
    }

    /**
     * No validation here; CalItem overrides this setter to check the code.
     */
    public void setUniqueCode(String uniqueCode) {
        this.uniqueCode = uniqueCode;
    }

    public String getItemCategory() {
        return itemCategory;
    }

    public void setItemCategory(String itemCategory) {
        this.itemCategory = itemCategory;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isCheckUniqueCode() {
        return checkUniqueCode;
    }

    public void setCheckUniqueCode(boolean checkUniqueCode) {
        this.checkUniqueCode = checkUniqueCode;
    }

    public Item() {
    }

    public Item(String itemCategory, String id, String name, String uniqueCode) {
        this.itemCategory = itemCategory;
        this.name = name;
        this.uniqueCode = uniqueCode;
        this.id = id;
    }

    @Override
    public String toString() {
        // The id is left out of the text.
        return "item [itemCategory=" + itemCategory + ", name=" + name + ", uniqueCode=" + uniqueCode + "]";
    }

    /**
     * Null, empty or unchecked codes pass. Otherwise the whole code must match, so "pay_1" passes
     * and "pay-1" fails.
     */
    protected boolean checkCodeValidate(String code) {
        if (HRStringUtils.isNotEmpty(code) && checkUniqueCode) {
            return JAVA_VARIABLE_PATTERN.matcher(code).matches();
        }
        return true;
    }

    /**
     * A single forbidden symbol anywhere fails the name, e.g. "a+b" or "total(2)"; null or empty
     * names pass.
     */
    protected boolean checkNameValidate(String name) {
        if (HRStringUtils.isNotEmpty(name)) {
            Matcher matcher = INVALID_SYMBOL_PATTERN.matcher(name);
            return !matcher.find();
        }
        return true;
    }

}
