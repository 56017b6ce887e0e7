/*
 * Describes a function as a name, the code text handed to a code engine, and an optional set of
 * packages to import. getFunctionVO builds one from a DynamicObject by reading its name, its
 * funcexp field and its importentry rows. The other members are plain accessors.
 */
package kd.hr.hbp.business.service.formula.cal.vo;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 函数元数据VO
 * 功能简述 : 封装函数元数据属性和方法
 **/
public class FunctionVO implements Serializable {


    private static final long serialVersionUID = 3645305105557502263L;
    /**
     * 函数名称
     */
    private String name;

    /**
     * 函数执行代码，用于代码引擎执行
     */
    private String executeCode;

    /**
     * Stays null, not an empty set, when the object comes from the two-argument constructor or
     * when getFunctionVO finds no import rows, so readers must check for null.
     */
    private Set<String> importPackages;

    public FunctionVO() {
        super();
    }

    public FunctionVO(String name, String executeCode) {
        this(name, executeCode, null);
    }

    public FunctionVO(String name, String executeCode, Set<String> importPackages) {
        this.name = name;
        this.executeCode = executeCode;
        this.importPackages = importPackages;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getExecuteCode() {
        return executeCode;
    }

    public void setExecuteCode(String executeCode) {
        this.executeCode = executeCode;
    }

    public Set<String> getImportPackages() {
        return importPackages;
    }

    public void setImportPackages(Set<String> importPackages) {
        this.importPackages = importPackages;
    }

    /**
     * <p>
     * 从数据库对象中获取函数VO对象<br>
     * </p>
     *
     * @param functionDy 要计算的函数DynamicObject对象
     * @return FunctionVO VO对象
     */
    public static FunctionVO getFunctionVO(DynamicObject functionDy) {

        FunctionVO functionVO = new FunctionVO();
        // Fields are read by their keys as given, with no check that a name or funcexp value is
        // present.
        functionVO.setName(functionDy.getString("name"));
        functionVO.setExecuteCode(functionDy.getString("funcexp"));

        DynamicObjectCollection importEntry = functionDy.getDynamicObjectCollection("importentry");
        if (Objects.nonNull(importEntry) && importEntry.size() > 0) {
            // The set is sized to the row count and duplicates collapse after trimming, so rows "
            // java.util " and "java.util" give the single entry "java.util".
            Set<String> importPackages = new HashSet<>(importEntry.size());
            for (DynamicObject dy : importEntry) {
                String packageName = dy.getString("importcode");
                // The emptiness check runs on the untrimmed code, while the value stored is the
                // trimmed one.
                if (HRStringUtils.isNotEmpty(packageName)) {
                    importPackages.add(packageName.trim());
                }
            }
            functionVO.setImportPackages(importPackages);
        }

        return functionVO;
    }

    @Override
    public String toString() {
        return "FunctionVO{" +
                "name='" + name + '\'' +
                ", executeCode='" + executeCode + '\'' +
                ", importPackages=" + importPackages +
                '}';
    }
}
