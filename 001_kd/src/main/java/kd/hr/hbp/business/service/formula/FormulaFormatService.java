/*
 * Reformats a formula expression into indented text with line breaks. FormulaSplitHelper splits
 * the text into nodes using the item categories of a FormulaInfo. That FormulaInfo is either
 * passed in or rebuilt from five page-cache entries of the view. formatFormulaExp walks the nodes
 * once and tracks the IF/WHILE nesting depth. It starts new lines before keywords, annotations,
 * data types and assignments, and attaches punctuation to the node before it. Each time it meets a
 * non-NULL data type, it registers the next node as a temporary variable on the FormulaInfo, so
 * the passed-in object is changed as a side effect.
 */
package kd.hr.hbp.business.service.formula;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.hr.hbp.business.service.formula.entity.FormulaInfo;
import kd.hr.hbp.business.service.formula.entity.item.CalItem;
import kd.hr.hbp.business.service.formula.entity.item.DataGradeItem;
import kd.hr.hbp.business.service.formula.entity.item.FunctionItem;
import kd.hr.hbp.business.service.formula.entity.item.ResultItem;
import kd.hr.hbp.business.service.formula.entity.node.OriginalNode;
import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;
import kd.hr.hbp.business.service.formula.enums.FormulaKeyEnum;
import kd.hr.hbp.business.service.formula.enums.OperatorEnum;
import kd.hr.hbp.business.service.formula.helper.FormulaSplitHelper;
import kd.hr.hbp.business.service.formula.utils.FormulaCacheUtils;
import kd.hr.hbp.business.service.formula.utils.FormulaUtils;
import kd.hr.hbp.common.util.HRStringUtils;

public class FormulaFormatService {

    /**
     * 从页面缓存中读取公式信息
     *
     * @param view 前端操作视图
     */
    private static FormulaInfo getFormulaInfo(IFormView view) {
        // Each of the four maps and the category set is read from its own fixed page-cache key;
        // the category list is copied into a new HashSet before it is stored.
        FormulaInfo formulaInfo = new FormulaInfo();
        formulaInfo.setFcMap(FormulaCacheUtils.getMapCustValueFromFormulaPageCache(
                view, "formula_fuc_map_cache_key", FunctionItem.class));
        formulaInfo.setDataGradeMap(FormulaCacheUtils.getMapCustValueFromFormulaPageCache(
                view, "formula_data_grade_map_cache_key", DataGradeItem.class));
        formulaInfo.setCalItemMap(FormulaCacheUtils.getMapCustValueFromFormulaPageCache(
                view, "formula_cal_item_map_cache_key", CalItem.class));
        formulaInfo.setResultItemMap(FormulaCacheUtils.getMapCustValueFromFormulaPageCache(
                view, "formula_result_item_map_cache_key", ResultItem.class));
        formulaInfo.setItemCategorySet(new HashSet<>(FormulaCacheUtils.getListBaseValueFromFormulaPageCache(
                view, "formula_item_category_set_cache_key", String.class)));
        return formulaInfo;
    }

    /**
     *
     * @param formatText 格式化文本, 格式化后的文本替换
     * @param view 前端操作视图
     * @throws KDBizException KDBizException
     */
    public static String formatFormulaExp(String formatText, IFormView view) throws KDBizException {
        return formatFormulaExp(formatText, getFormulaInfo(view));
    }

    /**
     * 公式格式化
     *
     * @param formatText 格式化文本, 格式化后的文本替换
     * @param formulaInfo 公式信息
     * @throws KDBizException KDBizException
     */
    public static String formatFormulaExp(String formatText, FormulaInfo formulaInfo) throws KDBizException {
        // Empty text or a null FormulaInfo returns the input as it is, without splitting it or
        // registering any temporary variables.
        if (HRStringUtils.isEmpty(formatText) || formulaInfo == null) {
            return formatText;
        }

        FormulaSplitHelper splitHelper = new FormulaSplitHelper();
        List<OriginalNode> nodes = splitHelper.getOriginalNodes(formatText, formulaInfo.getItemCategorySet());

        // complex is the current block depth: IF and WHILE raise it and ENDIF and ENDWHILE lower
        // it. lastNode holds the previous node, which the newline rules for annotations, commas
        // and assignments depend on.
        int complex = 0;
        OriginalNode lastNode = null;
        StringBuilder formatExp = new StringBuilder();
        for (int index = 0; index < nodes.size(); index++) {
            OriginalNode node = nodes.get(index);
            FormulaKeyEnum keyEnum = FormulaKeyEnum.getByAlias(node.getNodeText());
            FormulaKeyEnum lastKeyEnum = null;
            DataTypeEnum lastDataTypeEnum = null;
            if (lastNode != null) {
                lastKeyEnum = FormulaKeyEnum.getByAlias(lastNode.getNodeText());
                lastDataTypeEnum = DataTypeEnum.getByAlias(lastNode.getNodeText());
            }
            DataTypeEnum dataTypeEnum = DataTypeEnum.getByAlias(node.getNodeText());

            if (Objects.nonNull(keyEnum)) {
                // tabIndex is the indent of the keyword's own line. Inside one IF (complex 1),
                // THEN, ELSE and ENDIF are written at indent 0 while the body uses indent 1, and
                // an IF met at depth 0 is itself written at indent 0.
                int tabIndex = complex;
                switch (keyEnum) {
                    case IF:
                    case WHILE:
                        complex++;
                        break;
                    case ENDIF:
                    case ENDWHILE:
                        tabIndex--;
                        complex--;
                        break;
                    case THEN:
                    case ELSEIF:
                    case ELSE:
                        tabIndex--;
                        break;
                    default:
                        break;
                }

                // case 由于文本重复而归类为一组
                switch (keyEnum) {
                    // 遇到关键字, 独占一行
                    case IF:
                    case WHILE:
                    case ENDIF:
                    case ENDWHILE:
                    case THEN:
                    case ELSEIF:
                    case ELSE:
                    case RESULT:
                    case EXPORT:
                    case EXIT:
                        attachEnterAndTab(formatExp, tabIndex);
                        break;
                    default:
                        // 注释之后换行
                        if (lastNode != null && lastNode.isAnnotation()) {
                            // Keywords outside the group above get a line break only when they
                            // follow an annotation, and it is indented at the current depth.
                            attachEnterAndTab(formatExp, complex);
                        }
                        break;
                }
            } else if (node.isAnnotation() || Objects.nonNull(dataTypeEnum)) {
                // 注释或数据类型另起一行
                attachEnterAndTab(formatExp, complex);
            } else if (FormulaUtils.isAssignmentMeaning(formulaInfo, nodes, index) && checkAssignAddTabAfterKeyEnum(lastKeyEnum, lastDataTypeEnum, lastNode)) {
                // A node read as an assignment starts a new line unless
                // checkAssignAddTabAfterKeyEnum rejects it, for example right after a declaring
                // data type.
                attachEnterAndTab(formatExp, complex);
            } else if (lastNode != null && lastNode.isAnnotation()) {
                // Any other node that follows an annotation still starts a fresh line, so it is
                // not written on the annotation's line.
                attachEnterAndTab(formatExp, complex);
            }

            // 遇到数据类型可能有变量赋值操作
            if (Objects.nonNull(dataTypeEnum) && DataTypeEnum.NULL != dataTypeEnum) {
                addTempVariableDefine(formulaInfo, nodes, index);
            }

            // 标点符号紧紧黏在前一个节点上
            if ((OperatorEnum.LPARENTHESES.getAlias().equals(node.getNodeText())
                    || OperatorEnum.RPARENTHESES.getAlias().equals(node.getNodeText())
                    || OperatorEnum.SPOT.getAlias().equals(node.getNodeText())
                    || OperatorEnum.COMMA.getAlias().equals(node.getNodeText()))
                    && formatExp.length() > 0) {
                // This drops the space written after the previous node, so brackets, dots and
                // commas sit against it; the nodes f ( x ) become "f( x) ".
                formatExp.deleteCharAt(formatExp.length() - 1);
            }
            formatExp.append(node.getNodeText());
            // A dot gets no trailing space, so the next node joins it directly: a . b becomes "a.b
            // ".
            if (!OperatorEnum.SPOT.getAlias().equals(node.getNodeText())) {
                formatExp.append(' ');
            }
            lastNode = node;
        }

        // A newline produced for the first node is removed; the trailing space after the last node
        // is kept.
        if (formatExp.length() > 0 && formatExp.charAt(0) == '\n') {
            formatExp.deleteCharAt(0);
        }

        return formatExp.toString();
    }

    /**
     * Appends a newline and then four spaces per depth level, so depth 2 gives a newline and eight
     * spaces; a zero or negative depth adds no indentation.
     */
    private static void attachEnterAndTab(StringBuilder formatExp, int complex) {
        formatExp.append('\n');
        for (int tab = 0; tab < complex; tab++) {
            formatExp.append("    ");
        }
    }

    /**
     * Returns false after a non-NULL data type and true when the previous node is not a keyword.
     * When it is a keyword, it returns false after a comma, IF, WHILE or EXPORT, and true for
     * every other keyword.
     */
    private static boolean checkAssignAddTabAfterKeyEnum(FormulaKeyEnum lastKeyEnum, DataTypeEnum lastDataTypeEnum, OriginalNode lastNode) {
        if (Objects.nonNull(lastDataTypeEnum) && DataTypeEnum.NULL != lastDataTypeEnum) {
            return false;
        }
        if (Objects.isNull(lastKeyEnum)) {
            return true;
        }

        // 逗号之后不换行
        if (Objects.nonNull(lastNode) && ",".equals(lastNode.getNodeText())) {
            return false;
        }

        switch (lastKeyEnum) {
            case IF:
            case WHILE:
            case EXPORT:
                return false;
            default:
                return true;
        }
    }

    /**
     * Registers the node that follows a data type under the code returned by
     * FormulaUtils.getTempVariableCode; when the data type is the last node, nothing is
     * registered.
     */
    private static void addTempVariableDefine(FormulaInfo formula, List<OriginalNode> nodes, int index) {
        if (index + 1 < nodes.size()) {
            OriginalNode afterNode = nodes.get(index + 1);
            formula.addTempVariable(FormulaUtils.getTempVariableCode(afterNode.getNodeText()), afterNode);
        }
    }
}
