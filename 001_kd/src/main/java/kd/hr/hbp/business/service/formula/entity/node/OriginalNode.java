/*
 * Records one node found when formula text is parsed: its position as a line and column range, its
 * text, node type, unique key, data type and whether it is a comment. compareTo orders nodes by
 * line and then by start column, so sorting a list of nodes puts them in the order they appear in
 * the text.
 */
package kd.hr.hbp.business.service.formula.entity.node;

import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;
import kd.hr.hbp.business.service.formula.enums.ExpressionNodeTypeEnum;

/**
 *  解析后的节点
 */
public class OriginalNode implements Comparable<OriginalNode>{

    private int lineIndex;//行起始坐标
    private int startColumnIndex;//列起始坐标
    private int endColumnIndex;//列结束坐标
    private String nodeText;//节点文本
    private ExpressionNodeTypeEnum keyType;//表达式类型
    private String uniqueKey;//唯一KEY
    private DataTypeEnum dataType;//节点数据类型
    private boolean isAnnotation;//是否为注释

    public int getLineIndex() {
        return lineIndex;
    }

    public void setLineIndex(int lineIndex) {
        this.lineIndex = lineIndex;
    }

    public int getStartColumnIndex() {
        return startColumnIndex;
    }

    public void setStartColumnIndex(int startColumnIndex) {
        this.startColumnIndex = startColumnIndex;
    }

    public int getEndColumnIndex() {
        return endColumnIndex;
    }

    public void setEndColumnIndex(int endColumnIndex) {
        this.endColumnIndex = endColumnIndex;
    }

    public String getNodeText() {
        return nodeText;
    }

    public void setNodeText(String nodeText) {
        this.nodeText = nodeText;
    }

    public ExpressionNodeTypeEnum getKeyType() {
        return keyType;
    }

    public void setKeyType(ExpressionNodeTypeEnum keyType) {
        this.keyType = keyType;
    }

    public String getUniqueKey() {
        return uniqueKey;
    }

    public void setUniqueKey(String uniqueKey) {
        this.uniqueKey = uniqueKey;
    }

    public DataTypeEnum getDataType() {
        return dataType;
    }

    public void setDataType(DataTypeEnum dataType) {
        this.dataType = dataType;
    }

    public boolean isAnnotation() {
        return isAnnotation;
    }

    public void setAnnotation(boolean annotation) {
        isAnnotation = annotation;
    }

    @Override
    public String toString() {
        // Only position and text are printed, while type, key, data type and comment flag are left
        // out.
        return "OriginalNode [lineIndex=" + lineIndex + ", startColumnIndex=" + startColumnIndex
                + ", endColumnIndex=" + endColumnIndex + ", nodeText=" + nodeText + "]";
    }

    /**
     * End column, text and type are not compared, so two nodes starting at the same line and
     * column compare as equal.
     */
    @Override
    public int compareTo(OriginalNode o) {
        if (getLineIndex() != o.getLineIndex()) {
            return getLineIndex() - o.getLineIndex();
        }

        // On the same line, start column 4 against 10 gives -6.
        return getStartColumnIndex() - o.getStartColumnIndex();
    }
}
