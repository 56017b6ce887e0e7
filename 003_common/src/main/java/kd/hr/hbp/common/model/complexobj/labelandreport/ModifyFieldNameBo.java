/*
 * Carries one field-rename request for labels and reports. It holds the alias that identifies the
 * field, its original and new localized names, its number, the title to show in the tree, and the
 * tree nodes the rename applies to. Plain accessors only, with no logic.
 */
package kd.hr.hbp.common.model.complexobj.labelandreport;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

/**
 * Description: 标签和报表用于修改字段的载体
 */
public class ModifyFieldNameBo implements Serializable {

    /**
     * Fixed serial version, so serialized requests stay readable while the field layout is
     * compatible.
     */
    private static final long serialVersionUID = 363800158929203876L;
    // 字段别名
    private String fieldAlias;
    // 原始字段名
    private String originalName;
    // 字段名
    private LocaleString name;
    /**
     * Field number, held beside the alias; no accessor derives the title from it.
     */
    private String number;
    // 字段显示在树节点的title
    private String title;
    // 可能包含字段别名相同的情况
    private List<FieldTreeNode> fieldNodes;

    public String getFieldAlias() {
        return fieldAlias;
    }

    public void setFieldAlias(String fieldAlias) {
        this.fieldAlias = fieldAlias;
    }

    public String getOriginalName() {
        return originalName;
    }

    public void setOriginalName(String originalName) {
        this.originalName = originalName;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public List<FieldTreeNode> getFieldNodes() {
        return fieldNodes;
    }

    /**
     * Stores the given reference as is. The list can hold several nodes, since more than one tree
     * node may share the same field alias.
     */
    public void setFieldNodes(List<FieldTreeNode> fieldNodes) {
        this.fieldNodes = fieldNodes;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
