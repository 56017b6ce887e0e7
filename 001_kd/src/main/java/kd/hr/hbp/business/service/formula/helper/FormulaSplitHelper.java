/*
 * Tokenises formula text into OriginalNode items, one line at a time; each node holds its text,
 * zero-based line and start and end columns. getOriginalNodes splits the text into lines and hands
 * each one to getOriginalNodeByLine. That method's scan loop keeps its cursor and the bounds of
 * the pending token in a SplitLoopIndex, and dispatches on the current character to the match
 * methods. Those methods first emit any pending token, then cut out a quoted string, a bracketed
 * segment, an operator, a line comment or a block comment, and move the cursor past it. Only
 * isBlockAnnotation lives on the helper, so a block comment left open on one line carries into the
 * next.
 */
package kd.hr.hbp.business.service.formula.helper;

import com.google.common.collect.Sets;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.business.service.formula.entity.node.OriginalNode;
import kd.hr.hbp.business.service.formula.enums.InvokeMethodEnum;
import kd.hr.hbp.business.service.formula.enums.OperatorEnum;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 切割分解公式
 */
public class FormulaSplitHelper {
    /**
     * 是否存在块注释正在切割中
     */
    private boolean isBlockAnnotation = false;
    /**
     * 特殊空格
     */
    private static final String SPECIAL_EMPTY = "\u00A0";
    /**
     * 逻辑操作符：非
     */
    private static final String NOT = "!";
    /**
     * 数学符号
     */
    private static final Set<String> MATH_SYMBOL = Sets.newHashSet(OperatorEnum.LPARENTHESES.getAlias(), OperatorEnum.RPARENTHESES.getAlias(),
            OperatorEnum.PLUS.getAlias(), OperatorEnum.SUBTRACT.getAlias(),
            OperatorEnum.MULTIPLY.getAlias(), OperatorEnum.DIVIDE.getAlias(), OperatorEnum.EQUAL.getAlias());

    /**
     * 获得原始节点列表（最基本节点，根据空字符切分，并且每个节点本身不含有空字符，以及本身不含有注释、双引号等）
     */
    public List<OriginalNode> getOriginalNodes(String formulaText, Set<String> itemCategorySet) throws KDBizException {
        // 将制表符替换为四个空格
        formulaText = formulaText.replace("\t", "    ");
        // Tabs were widened first, so column indexes count a tab as four characters. split drops
        // trailing empty lines, and an empty line yields no nodes because its scan loop never
        // runs.
        String[] lines = formulaText.split("\\r?\\n"); // 回车换行符
        List<OriginalNode> nodes = new ArrayList<>();
        int len = lines.length;
        // Lines must be processed in order, because the isBlockAnnotation state left by one line
        // decides how the next one begins.
        for (int index = 0; index < len; index++) {
            String lineText = lines[index];
            // lineIndex is zero-based; the error messages below add one when they report it.
            List<OriginalNode> lineNodes = this.getOriginalNodeByLine(lineText, index, itemCategorySet);
            nodes.addAll(lineNodes);
        }
        return nodes;
    }

    /**
     * 根据每行，获得原始节点列表（最基本节点，根据空字符切分，并且每个节点本身不含有空字符，以及本身不含有注释、双引号等）
     */
    private List<OriginalNode> getOriginalNodeByLine(String formulaText, int lineIndex, Set<String> itemCategorySet) throws KDBizException {
        List<OriginalNode> nodes = new ArrayList<>();
        // Fresh scan state for each line: the cursor, the start of the pending token and the
        // columns of the next node all begin at zero.
        SplitLoopIndex loopIndex = new SplitLoopIndex(formulaText.length());
        // Every branch must move allIndex forward or throw; a branch that left it unchanged would
        // loop forever on the same character.
        while (loopIndex.allIndex < loopIndex.len) {
            // 如果当前块注释正在确认中
            if (this.isBlockAnnotation) {
                // Still inside a block comment opened on an earlier line, so everything from the
                // cursor to the closing pair, or to the end of the line, becomes one annotation
                // node.
                this.matchBlockAnnotationNode(nodes, formulaText, lineIndex, loopIndex);
                continue;
            }
            String ch = String.valueOf(formulaText.charAt(loopIndex.allIndex));
            // 如果当前字符是双引号
            if (OperatorEnum.QUOT.getAlias().equals(ch)) {
                // Quoted text is cut as a single node, so operators and spaces inside it are not
                // split.
                this.matchQuotNode(formulaText, lineIndex, nodes, loopIndex);
                continue;
            }
            // 如果当前字符是左括号
            if (OperatorEnum.LBRACKET.getAlias().equals(ch)) {
                // Text up to the next right bracket becomes one node, possibly merged with a
                // category prefix written just before the bracket.
                this.matchLeftBracketNode(formulaText, lineIndex, itemCategorySet, nodes, loopIndex);
                continue;
            }
            // 如果当前字符是右括号
            if (OperatorEnum.RBRACKET.getAlias().equals(ch)) {
                // A matched right bracket is consumed inside getBracketNode, so any right bracket
                // this loop reaches has no opener and raises an error.
                this.matchRightBracket(lineIndex, loopIndex);
                continue;
            }
            // Parentheses, arithmetic signs, the equal sign and the comma each end the pending
            // token; a divide sign may also start a comment.
            if (MATH_SYMBOL.contains(ch) || OperatorEnum.COMMA.getAlias().equals(ch)) {
                this.matchMathOrSimpleKeyNode(formulaText, lineIndex, nodes, loopIndex, ch);
                continue;
            }
            // 当前字符是大于号或小于号
            if (OperatorEnum.GT.getAlias().equals(ch) || OperatorEnum.LT.getAlias().equals(ch)) {
                // These characters may pair with the next one into a greater-or-equal,
                // less-or-equal or unequal operator; the lambda decides from tempStr, which the
                // callee fills before calling it.
                this.matchSameFrontKeyNodeAndAddNode(formulaText, lineIndex, nodes, loopIndex,
                        () -> OperatorEnum.GTOREQUAL.getAlias().equals(loopIndex.tempStr)
                                || OperatorEnum.LTOREQUAL.getAlias().equals(loopIndex.tempStr)
                                || OperatorEnum.UNEQUAL.getAlias().equals(loopIndex.tempStr)
                );
                continue;
            }
            // 当前字符是 !
            if (NOT.equals(ch)) {
                // Only the unequal operator is accepted as a pairing for this character; otherwise
                // it becomes a node on its own.
                this.matchSameFrontKeyNodeAndAddNode(formulaText, lineIndex, nodes, loopIndex,
                        () -> OperatorEnum.UNEQUAL.getAlias().equals(loopIndex.tempStr)
                );
                continue;
            }
            // 如果当前字符是点号
            if (OperatorEnum.SPOT.getAlias().equals(ch)) {
                // A dot splits the token only when the text from the dot onward passes the
                // invoke-method check.
                this.matchNodeBySplitDot(formulaText, lineIndex, nodes, loopIndex);
                continue;
            }
            // 如果当前字符是英文空格、特殊空格
            if (OperatorEnum.EMPTY.getAlias().equals(ch) || SPECIAL_EMPTY.equals(ch)) {
                // Spaces separate tokens and never become part of a node.
                this.matchNodeBySplitEmpty(formulaText, lineIndex, nodes, loopIndex);
                continue;
            }
            // Any other character simply extends the pending token that starts at fromIndex.
            loopIndex.setAllIndex(loopIndex.allIndex + 1);
        }
        // Flushes the token still pending at the end of the line. With nothing pending, fromIndex
        // equals len, the substring is empty and no node is added. The end column is reduceLen,
        // the line's last index.
        if (loopIndex.fromIndex < loopIndex.len + 1) {
            loopIndex.updateNodeText(formulaText, loopIndex.len);
            loopIndex.updateCurrIndex(loopIndex.fromIndex, loopIndex.reduceLen);
            if (HRStringUtils.isNotEmpty(loopIndex.nodeText)) {
                this.addOriginalNode(nodes, loopIndex, lineIndex, false);
            }
        }
        return nodes;
    }

    /**
     * 匹配块注释节点
     */
    private void matchBlockAnnotationNode(List<OriginalNode> nodes, String formulaText, int lineIndex, SplitLoopIndex loopIndex) {
        // getBlockAnnotation starts at the cursor and clears isBlockAnnotation if it finds the
        // closing pair on this line.
        OriginalNode blockAnnotationNode = this.getBlockAnnotation(loopIndex.allIndex, formulaText, lineIndex);
        loopIndex.setNodeText(blockAnnotationNode.getNodeText());
        loopIndex.updateCurrIndex(blockAnnotationNode.getStartColumnIndex(), blockAnnotationNode.getEndColumnIndex());
        // 下一次从下一个编码开始
        loopIndex.setAllIndex(blockAnnotationNode.getEndColumnIndex() + 1);
        // Moves fromIndex and toIndex to the new cursor so that no text before it stays pending.
        loopIndex.updateIndex(loopIndex.allIndex, loopIndex.allIndex, null, null, null);
        // Added directly rather than through addOriginalNode, so the node keeps the line index and
        // annotation flag set by getBlockAnnotation, and it is kept even when its text is blank.
        nodes.add(blockAnnotationNode);
    }

    /**
     * 匹配右括号节点
     */
    private void matchRightBracket(int lineIndex, SplitLoopIndex loopIndex) {
        throw new KDBizException(MessageFormat.format(ResManager.loadKDString("第{0}行，第{1}列，存在多余的右中括号[{2}]。", "FormulaSplitHelper_0", "hrmp-hbp-business", new Object[0]),
                (lineIndex + 1), (loopIndex.allIndex + 1), OperatorEnum.RBRACKET.getAlias()));
    }

    /**
     * 匹配左括号节点
     */
    private void matchLeftBracketNode(String formulaText, int lineIndex, Set<String> itemCategorySet, List<OriginalNode> nodes, SplitLoopIndex loopIndex) {
        if (loopIndex.fromIndex < loopIndex.allIndex) {
            loopIndex.updateNodeText(formulaText, loopIndex.allIndex);
            // A pending prefix found in itemCategorySet is not emitted, and fromIndex stays on it
            // so it becomes the start of the bracket node. For example, with category A and the
            // line A[x]+1, the node is A[x] with columns 0 to 3, and scanning resumes at index 4.
            if (!itemCategorySet.contains(loopIndex.nodeText)) {
                // Any other prefix is emitted on its own, and fromIndex moves to the bracket so
                // the bracket node starts there.
                loopIndex.updateIndex(loopIndex.toIndex, null, loopIndex.fromIndex, loopIndex.toIndex, null);
                this.addOriginalNode(nodes, loopIndex, lineIndex, false);
            }
        }
        // getBracketNode throws on a missing closer, on a nested left bracket, or on a left
        // bracket in the last column.
        OriginalNode node = this.getBracketNode(loopIndex.allIndex, formulaText, lineIndex);
        // The node spans from fromIndex, which may be a category prefix, through the right
        // bracket, and the cursor moves past it.
        loopIndex.updateIndex(null, null, loopIndex.fromIndex, node.getEndColumnIndex(), node.getEndColumnIndex() + 1);
        loopIndex.updateNodeTextNotUpdateIndex(formulaText, node.getEndColumnIndex() + 1);
        this.addOriginalNode(nodes, loopIndex, lineIndex, false);
        // 下次从当前字符开始查找
        loopIndex.setFromIndex(loopIndex.allIndex);
    }

    /**
     * 匹配双引号节点
     */
    private void matchQuotNode(String formulaText, int lineIndex, List<OriginalNode> nodes, SplitLoopIndex loopIndex) {
        if (loopIndex.fromIndex < loopIndex.allIndex) {
            loopIndex.updateNodeText(formulaText, loopIndex.allIndex);
            loopIndex.updateIndex(loopIndex.toIndex, null, loopIndex.fromIndex, loopIndex.toIndex, null);
            this.addOriginalNode(nodes, loopIndex, lineIndex, false);
        }
        // getQuotNode returns the span from this quote through the next one, inclusive, or throws
        // if no quote follows.
        OriginalNode node = this.getQuotNode(loopIndex.allIndex, formulaText, lineIndex);
        loopIndex.setNodeText(node.getNodeText());
        loopIndex.updateIndex(null, null, node.getStartColumnIndex(), node.getEndColumnIndex(), null);
        // A new node is built from loopIndex, so it gets the line index that getQuotNode never
        // sets.
        this.addOriginalNode(nodes, loopIndex, lineIndex, false);
        // 下一次从下一个编码开始
        loopIndex.updateIndex(node.getEndColumnIndex() + 1, null, null, null, node.getEndColumnIndex() + 1);
    }

    /**
     * 根据英文空格或特殊空格匹配节点
     */
    private void matchNodeBySplitEmpty(String formulaText, int lineIndex, List<OriginalNode> nodes, SplitLoopIndex loopIndex) {
        // For example, in ab c the space at index 2 emits ab with columns 0 to 1, and fromIndex
        // becomes 3.
        if (loopIndex.fromIndex < loopIndex.allIndex) {
            loopIndex.updateNodeText(formulaText, loopIndex.allIndex);
            loopIndex.updateIndex(loopIndex.toIndex + 1, null, loopIndex.fromIndex, loopIndex.toIndex - 1, null);
            this.addOriginalNode(nodes, loopIndex, lineIndex, false);
        } else {
            // 连续空格时跳过当前空格
            loopIndex.setFromIndex(loopIndex.allIndex + 1);
        }
        loopIndex.setAllIndex(loopIndex.allIndex + 1);
    }

    /**
     * 根据点号（方法调用）匹配节点
     */
    private void matchNodeBySplitDot(String formulaText, int lineIndex, List<OriginalNode> nodes, SplitLoopIndex loopIndex) {
        // The length check ensures something follows the dot. If the invoke-method check fails,
        // the dot stays inside the pending token.
        if (formulaText.length() > loopIndex.allIndex + 1 && InvokeMethodEnum.isStartWithInvokeMethod(formulaText.substring(loopIndex.allIndex))) {
            // Either way fromIndex ends on the dot, so the dot and the name after it form the next
            // token; any pending text before the dot is emitted first.
            if (loopIndex.fromIndex < loopIndex.allIndex) {
                loopIndex.updateNodeText(formulaText, loopIndex.allIndex);
                loopIndex.updateIndex(loopIndex.toIndex, null, loopIndex.fromIndex, loopIndex.toIndex - 1, null);
                this.addOriginalNode(nodes, loopIndex, lineIndex, false);
            } else {
                loopIndex.setFromIndex(loopIndex.allIndex);
            }
        }
        loopIndex.setAllIndex(loopIndex.allIndex + 1);
    }

    /**
     * 匹配数学符号和逗号节点
     */
    private void matchMathOrSimpleKeyNode(String formulaText, int lineIndex, List<OriginalNode> nodes, SplitLoopIndex loopIndex, String ch) {
        // Pending text before the symbol is emitted first, with columns from fromIndex to the
        // character just before the symbol. This flush does not move fromIndex.
        if (loopIndex.fromIndex < loopIndex.allIndex) {
            loopIndex.updateNodeText(formulaText, loopIndex.allIndex);
            loopIndex.updateCurrIndex(loopIndex.fromIndex, loopIndex.toIndex - 1);
            this.addOriginalNode(nodes, loopIndex, lineIndex, false);
        }
        // 是否行注释正在确认中
        boolean isRowAnnotation = false;
        // Only a divide sign with a following character can open a comment; a divide sign in the
        // last column is a plain operator.
        if (loopIndex.allIndex < loopIndex.reduceLen && OperatorEnum.DIVIDE.getAlias().equals(ch)) {
            String nextCh = String.valueOf(formulaText.charAt(loopIndex.allIndex + 1));
            if (OperatorEnum.DIVIDE.getAlias().equals(nextCh)) {
                isRowAnnotation = true;
                // Needed because the flush above left fromIndex unchanged; without this, the
                // comment would include the earlier pending text.
                loopIndex.setFromIndex(loopIndex.allIndex);
            } else if (OperatorEnum.MULTIPLY.getAlias().equals(nextCh)) {
                // Marks the block comment as open; getBlockAnnotation below clears the flag again
                // if the comment closes on this line.
                this.isBlockAnnotation = true;
            }
        }
        if (isRowAnnotation) {
            // A line comment takes the rest of the line. For example, in a//x at index 1 the node
            // is //x with columns 1 to 3, flagged as annotation, and fromIndex and the cursor jump
            // to len, which ends the scan.
            loopIndex.updateNodeText(formulaText, loopIndex.len);
            loopIndex.updateIndex(loopIndex.len, null, loopIndex.fromIndex, loopIndex.reduceLen, loopIndex.len);
            this.addOriginalNode(nodes, loopIndex, lineIndex, true);
        } else if (this.isBlockAnnotation) {
            // 如果是块注释，从开始的/到最末尾的/都是注释的内容
            OriginalNode blockAnnotationNode = this.getBlockAnnotation(loopIndex.allIndex, formulaText, lineIndex);
            loopIndex.updateIndex(blockAnnotationNode.getEndColumnIndex() + 1, null,
                    blockAnnotationNode.getStartColumnIndex(),
                    blockAnnotationNode.getEndColumnIndex(),
                    blockAnnotationNode.getEndColumnIndex() + 1);
            loopIndex.setNodeText(blockAnnotationNode.getNodeText());
            nodes.add(blockAnnotationNode);
        } else {
            // Single-character node. fromIndex must first move to the symbol because the flush
            // above left it unchanged. For example, for + at index 3 the node is + with columns 3
            // to 3, and fromIndex and the cursor become 4.
            loopIndex.setFromIndex(loopIndex.allIndex);
            loopIndex.updateNodeText(formulaText, loopIndex.allIndex + 1);
            loopIndex.updateIndex(loopIndex.toIndex, null, loopIndex.fromIndex, loopIndex.allIndex, loopIndex.toIndex);
            this.addOriginalNode(nodes, loopIndex, lineIndex, false);
        }
    }

    /**
     * 匹配那种前面有相同符号、后面可能有两个符号组合节点
     *
     * @param checkIsAnotherKey 检查是否有另一个符号加入
     */
    private void matchSameFrontKeyNodeAndAddNode(String formulaText, int lineIndex, List<OriginalNode> nodes, SplitLoopIndex loopIndex, Callable<Boolean> checkIsAnotherKey) {
        // Flushing the pending token leaves fromIndex equal to allIndex, so tempStr below starts
        // at the current character.
        if (loopIndex.fromIndex < loopIndex.allIndex) {
            loopIndex.updateNodeText(formulaText, loopIndex.allIndex);
            loopIndex.updateIndex(loopIndex.toIndex, null, loopIndex.fromIndex, loopIndex.toIndex, null);
            this.addOriginalNode(nodes, loopIndex, lineIndex, false);
        }
        // 由于判断当前连续符号是否是一个整体符号，以两个字符为判段基础
        if (loopIndex.len >= loopIndex.allIndex + 2) {
            // Takes two characters, or just one when the current character is the last in the
            // line; for example, >= is taken from a>=b.
            loopIndex.setTempStr(formulaText.substring(loopIndex.fromIndex, loopIndex.allIndex + 2));
        } else {
            loopIndex.setTempStr(formulaText.substring(loopIndex.fromIndex, loopIndex.len));
        }
        try {
            // The lambda reads loopIndex.tempStr, so tempStr must be set before this call.
            Boolean isAnotherKey = checkIsAnotherKey.call();
            if (isAnotherKey) {
                // Two-character operator: the node gets both characters, and fromIndex and the
                // cursor skip past the pair. For example, in a>=b the node >= starts at column 1
                // and scanning resumes at index 3.
                loopIndex.updateIndex(loopIndex.allIndex + 2, loopIndex.allIndex + 2,
                        loopIndex.fromIndex, loopIndex.allIndex + 2, loopIndex.allIndex + 2);
                loopIndex.setNodeText(loopIndex.tempStr);
                this.addOriginalNode(nodes, loopIndex, lineIndex, false);
            } else {
                // Otherwise the current character alone becomes a node, and scanning resumes at
                // the next index.
                loopIndex.updateNodeText(formulaText, loopIndex.allIndex + 1);
                loopIndex.updateIndex(loopIndex.toIndex, null, loopIndex.fromIndex, loopIndex.toIndex, loopIndex.allIndex + 1);
                this.addOriginalNode(nodes, loopIndex, lineIndex, false);
            }
        } catch (Exception e) {
            // Any exception thrown by the checker is rethrown as KDBizException, with an empty
            // code and the original message.
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        }
    }

    /**
     * 以/*开始，将同行的或多行的注释生成为一个节点
     *
     * @param index 块注释在当前行的起始坐标
     */
    private OriginalNode getBlockAnnotation(int index, String formulaText, int lineIndex) {
        // Scans forward from index for a star immediately followed by a slash.
        int fromIndex = index;
        int len = formulaText.length();
        String nodeText = "";
        for (; index < len; index++) {
            String ch = String.valueOf(formulaText.charAt(index));
            if (index >= 1 && OperatorEnum.DIVIDE.getAlias().equals(ch) &&
                    OperatorEnum.MULTIPLY.getAlias().equals(String.valueOf(formulaText.charAt(index - 1)))) {
                this.isBlockAnnotation = false;
                // Steps past the slash so that the substring below includes it.
                index++;
                break;
            }
        }
        // If no closing pair was found, index equals len, the rest of the line becomes the node,
        // and the flag stays set for the next line.
        nodeText = formulaText.substring(fromIndex, index);
        OriginalNode node = new OriginalNode();
        node.setNodeText(nodeText);
        node.setLineIndex(lineIndex);
        node.setStartColumnIndex(fromIndex);
        node.setEndColumnIndex(index - 1);
        node.setAnnotation(true);
        return node;
    }

    /**
     * 以双引号开始，以另一个双引号结束，作为双引号节点
     */
    private OriginalNode getQuotNode(int fromIndex, String formulaText, int lineIndex) throws KDBizException {
        int index = fromIndex + 1;
        int len = formulaText.length();
        String nodeText = "";

        // A quote in the last column cannot be closed.
        if ((fromIndex + 1) == len) {
            throw new KDBizException(MessageFormat.format(ResManager.loadKDString("第{0}行，第{1}列，存在多余的引号[{2}]。", "FormulaSplitHelper_1", "hrmp-hbp-business", new Object[0]),
                    (lineIndex + 1), (index + 1), OperatorEnum.QUOT.getAlias()));
        }

        // The first quote that follows closes the string; no character escapes a quote.
        for (; index < len; index++) {
            String ch = String.valueOf(formulaText.charAt(index));
            if (OperatorEnum.QUOT.getAlias().equals(ch)) {
                nodeText = formulaText.substring(fromIndex, index + 1);
                break;
            }
        }
        // Still empty means no closing quote was found on this line.
        if (HRStringUtils.isEmpty(nodeText)) {
            throw new KDBizException(MessageFormat.format(ResManager.loadKDString("第{0}行，第{1}列，存在多余的引号[{2}]。", "FormulaSplitHelper_1", "hrmp-hbp-business", new Object[0]),
                    (lineIndex + 1), (fromIndex + 1), OperatorEnum.QUOT.getAlias()));
        }
        OriginalNode node = new OriginalNode();
        node.setNodeText(nodeText);
        node.setStartColumnIndex(fromIndex);
        node.setEndColumnIndex(index);
        return node;
    }

    /**
     * 以左括号开始，以右括号为结束的节点
     * 以保证括号内的公式分类合并生成一个节点
     */
    private OriginalNode getBracketNode(int fromIndex, String formulaText, int lineIndex) throws KDBizException {
        int index = fromIndex + 1;
        int len = formulaText.length();
        String nodeText = "";
        // A left bracket in the last column cannot be closed.
        if ((fromIndex + 1) == len) {
            throw new KDBizException(MessageFormat.format(ResManager.loadKDString("第{0}行，第{1}列，存在多余的左中括号\"{2}\"。", "FormulaSplitHelper_2", "hrmp-hbp-business", new Object[0]),
                    (lineIndex + 1), (index + 1), OperatorEnum.LBRACKET.getAlias()));
        }
        while (index < len) {
            String ch = String.valueOf(formulaText.charAt(index));
            // Brackets do not nest; a second left bracket before the closer raises an error.
            if (OperatorEnum.LBRACKET.getAlias().equals(ch)) {
                throw new KDBizException(MessageFormat.format(ResManager.loadKDString("第{0}行，第{1}列，中括号内不能出现左中括号\"{2}\"。", "FormulaSplitHelper_3", "hrmp-hbp-business", new Object[0]),
                        (lineIndex + 1), (index + 1), OperatorEnum.LBRACKET.getAlias()));
            }
            if (OperatorEnum.RBRACKET.getAlias().equals(ch)) {
                nodeText = formulaText.substring(fromIndex, index + 1);
                if (HRStringUtils.isEmpty(nodeText)) {
                    throw new KDBizException(MessageFormat.format(ResManager.loadKDString("第{0}行，第{1}列，中括号内不能为空。", "FormulaSplitHelper_4", "hrmp-hbp-business", new Object[0]),
                            (lineIndex + 1), (fromIndex + 1)));
                }
                break;
            }
            index++;
        }
        // Reached the end of the line without finding a right bracket.
        if (HRStringUtils.isEmpty(nodeText)) {
            throw new KDBizException(MessageFormat.format(ResManager.loadKDString("第{0}行，第{1}列，存在多余的左中括号\"{2}\"。", "FormulaSplitHelper_2", "hrmp-hbp-business", new Object[0]),
                    (lineIndex + 1), (fromIndex + 1), OperatorEnum.LBRACKET.getAlias()));
        }
        OriginalNode node = new OriginalNode();
        node.setNodeText(nodeText);
        node.setStartColumnIndex(fromIndex);
        // The end column is the index of the right bracket, which the caller uses to place the
        // cursor just after it.
        node.setEndColumnIndex(index);
        return node;
    }

    /**
     * 向集合中添加一个节点
     */
    private void addOriginalNode(List<OriginalNode> nodes, SplitLoopIndex loopIndex, int lineIndex, boolean isAnnotation) {
        String nodeText = loopIndex.nodeText;
        // Blank or whitespace-only text adds no node. The columns come from currFromIndex and
        // currToIndex, so callers must set them before calling.
        if (nodeText != null && nodeText.trim().length() > 0) {
            OriginalNode node = new OriginalNode();
            node.setNodeText(nodeText);
            node.setLineIndex(lineIndex);
            node.setStartColumnIndex(loopIndex.currFromIndex);
            node.setEndColumnIndex(loopIndex.currToIndex);
            if (isAnnotation)
                node.setAnnotation(true);
            nodes.add(node);
        }
    }

    /**
     * 循环索引类
     */
    private static class SplitLoopIndex {
        /**
         * 当前行文本总长度
         */
        int len = 0;
        /**
         * 当前正在向前查找节点的起始坐标
         */
        int fromIndex = 0;
        /**
         * 当前正在向前查找节点的结束坐标
         */
        int toIndex = 0;
        /**
         * 当前找到节点文本的起始横坐标
         */

        int currFromIndex = 0;
        /**
         * 当前找到节点文本的结束横坐标
         */
        int currToIndex = 0;
        /**
         * 当前已找到的节点文本内容
         */
        String nodeText = "";
        /**
         * 当前字符在行文本中的索引位置
         */
        int allIndex = 0;
        /**
         * 长度-1
         */
        int reduceLen = 0;
        /**
         * 当前未确认节点的文本内容
         */
        String tempStr = "";

        /**
         * reduceLen is the last valid index, and it is -1 for an empty line.
         */
        private SplitLoopIndex(int len) {
            this.len = len;
            this.reduceLen = len - 1;
        }

        /**
         * 更新循环下标
         */
        private void updateIndex(Integer fromIndex, Integer toIndex, Integer currFromIndex, Integer currToIndex, Integer allIndex) {
            // A null argument leaves its field unchanged. All arguments are evaluated before any
            // assignment, so a call that passes loopIndex.fromIndex as currFromIndex while also
            // changing fromIndex records the old value.
            if (Objects.nonNull(fromIndex)) {
                this.fromIndex = fromIndex;
            }
            if (Objects.nonNull(toIndex)) {
                this.toIndex = toIndex;
            }
            if (Objects.nonNull(currFromIndex)) {
                this.currFromIndex = currFromIndex;
            }
            if (Objects.nonNull(currToIndex)) {
                this.currToIndex = currToIndex;
            }
            if (Objects.nonNull(allIndex)) {
                this.allIndex = allIndex;
            }
        }

        /**
         * 更新已找到的节点文本的坐标范围
         */
        private void updateCurrIndex(Integer currFromIndex, Integer currToIndex) {
            updateIndex(null, null, currFromIndex, currToIndex, null);
        }

        /**
         * 更新已找到的节点文本内容
         */
        private void updateNodeText(String lineText, int toIndex) {
            this.toIndex = toIndex;
            // toIndex is exclusive: the text runs from fromIndex up to, but not including,
            // toIndex.
            this.nodeText = lineText.substring(this.fromIndex, this.toIndex);
        }

        /**
         * 更新已找到的节点文本内容(未更新toIndex)
         */
        private void updateNodeTextNotUpdateIndex(String lineText, int toIndex) {
            // Takes the same substring but leaves toIndex as it was; the bracket case relies on
            // this.
            this.nodeText = lineText.substring(this.fromIndex, toIndex);
        }

        public void setFromIndex(int fromIndex) {
            this.fromIndex = fromIndex;
        }

        public void setNodeText(String nodeText) {
            this.nodeText = nodeText;
        }

        public void setAllIndex(int allIndex) {
            this.allIndex = allIndex;
        }

        public void setTempStr(String tempStr) {
            this.tempStr = tempStr;
        }
    }


}
