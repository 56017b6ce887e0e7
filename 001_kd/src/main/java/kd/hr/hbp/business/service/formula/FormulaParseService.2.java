package kd.hr.hbp.business.service.formula;

import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.formula.entity.FormulaInfo;
import kd.hr.hbp.business.service.formula.entity.expression.AssExpression;
import kd.hr.hbp.business.service.formula.entity.expression.BooleanExpression;
import kd.hr.hbp.business.service.formula.entity.expression.ConditionExpression;
import kd.hr.hbp.business.service.formula.entity.expression.DateExpression;
import kd.hr.hbp.business.service.formula.entity.expression.DateTimeExpression;
import kd.hr.hbp.business.service.formula.entity.expression.ExitExpression;
import kd.hr.hbp.business.service.formula.entity.expression.Expression;
import kd.hr.hbp.business.service.formula.entity.expression.IntExpression;
import kd.hr.hbp.business.service.formula.entity.expression.NullExpression;
import kd.hr.hbp.business.service.formula.entity.expression.NumExpression;
import kd.hr.hbp.business.service.formula.entity.expression.SelectItemExpression;
import kd.hr.hbp.business.service.formula.entity.expression.StrExpression;
import kd.hr.hbp.business.service.formula.entity.floatcontrol.SelectItem;
import kd.hr.hbp.business.service.formula.entity.item.CalItem;
import kd.hr.hbp.business.service.formula.entity.item.ResultItem;
import kd.hr.hbp.business.service.formula.entity.node.OriginalNode;
import kd.hr.hbp.business.service.formula.enums.CalItemParamsEnum;
import kd.hr.hbp.business.service.formula.enums.CalItemTypeEnum;
import kd.hr.hbp.business.service.formula.enums.ConditionEnum;
import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;
import kd.hr.hbp.business.service.formula.utils.FormulaUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class FormulaParseService {


    /**
     * 语法树
     *
     * @param nodes    表达式
     * @param isRoot   是否是根节点
     * @return 表达式
     */
    private List<ConditionExpression> getConditionExpressionList(List<OriginalNode> nodes, boolean isRoot) {
        // complex counts IF/WHILE openings not yet closed by ENDIF/END_WHILE in this call; while
        // it is above zero, nested THEN/ELSE/ELSEIF/ENDIF belong to this level and do not end a
        // child scan.
        int complex = 0;
        List<ConditionExpression> expressionList = new ArrayList<>(10);
        Map<String, ConditionEnum> conditionKeyMap = FormulaUtils.getConditionMap();
        ConditionExpression conditionExpression = new ConditionExpression(null);
        for(int nodesIndex=0; nodesIndex<nodes.size();){
            OriginalNode node=nodes.get(nodesIndex);
            ConditionEnum conditionEnum = conditionKeyMap.get(node.getNodeText());
            if (null != conditionEnum) {
                boolean conditionIsEndIFOrEndWhileOrElseIF = ConditionEnum.ENDIF == conditionEnum
                        || ConditionEnum.END_WHILE == conditionEnum || ConditionEnum.ELSEIF == conditionEnum;
                if (conditionIsEndIFOrEndWhileOrElseIF) {
                    // Flush the pending statement group only when it holds statements and has no
                    // keyword node; keyword-led groups are already in the list, so this avoids
                    // adding them twice.
                    if(!(CollectionUtils.isEmpty(conditionExpression.getExpressions()) || Objects.nonNull(conditionExpression.getNode()))){
                        expressionList.add(conditionExpression);
                    }
                    // In a child scan (isRoot false) with no open IF/WHILE of its own, this
                    // keyword belongs to the caller, so stop here and let the caller consume it.
                    if(complex==0 && !isRoot){
                        break;
                    }
                    conditionExpression = new ConditionExpression(node);
                    conditionExpression.setConditionEnum(conditionEnum);
                    expressionList.add(conditionExpression);
                    // ELSEIF only switches branch inside the same IF, so it does not lower
                    // complex; ENDIF and END_WHILE close one level.
                    boolean conditionIsComplexEnd = ConditionEnum.ENDIF == conditionEnum || ConditionEnum.END_WHILE == conditionEnum;
                    if (conditionIsComplexEnd) {
                        conditionExpression = new ConditionExpression(null);
                        // 遇到 endif 或者 endwhile 代表是复杂 if 条件，遇到 else 或者 then 不代表是复杂 if 条件
                        complex--;
                    }
                    nodesIndex++;
                    continue;
                }else if (ConditionEnum.THEN == conditionEnum || ConditionEnum.ELSE == conditionEnum) {
                    if(!(CollectionUtils.isEmpty(conditionExpression.getExpressions()) || Objects.nonNull(conditionExpression.getNode()))){
                        expressionList.add(conditionExpression);
                    }
                    if(complex==0 && !isRoot){
                        break;
                    }
                    // The child scan sees only the nodes after this THEN/ELSE and returns at the
                    // first sibling keyword it does not own, so its result is exactly this branch
                    // body.
                    List<OriginalNode> childNodes =nodes.stream().skip(nodesIndex+1).collect(Collectors.toList());
                    conditionExpression = new ConditionExpression(node);
                    conditionExpression.setConditionEnum(conditionEnum);
                    List<ConditionExpression> childConditions =getConditionExpressionList(childNodes, false);
                    // 跳过子条件已处理的节点
                    nodesIndex+=getExpressionNodesCount(childConditions)+getCurrentConditionExpressionNodesCount(childConditions)+1;
                    // This also writes the child's plain statements and placeholder nodes into the
                    // THEN/ELSE expression, so it must run after the skip count above, which reads
                    // the child list before it is filtered.
                    conditionExpression.setChildConditionExpressions(getActualChildAndSetExpressions(conditionExpression,childConditions));
                    expressionList.add(conditionExpression);
                    continue;
                }else{
                    if (!(CollectionUtils.isEmpty(conditionExpression.getExpressions()) || Objects.nonNull(conditionExpression.getNode()))){
                        expressionList.add(conditionExpression);
                    }
                    boolean conditionIsComplexStart = ConditionEnum.IF == conditionEnum || ConditionEnum.WHILE == conditionEnum;
                    if (conditionIsComplexStart){
                        complex++;
                    }
                    conditionExpression = new ConditionExpression(node);
                    conditionExpression.setConditionEnum(conditionEnum);
                    expressionList.add(conditionExpression);
                }
            }else {
                conditionExpression.addExpression(node);
            }
            // A result key anywhere in a group marks the whole current group as a result
            // assignment; getExpression later reads this flag to type strings and dates from the
            // result item.
            if(isResultKey(node.getNodeText())){
                conditionExpression.setIsResult(Boolean.TRUE);
            }
            nodesIndex++;
        }
        // 外层聚合剩余节点
        boolean isOutermostAndExpIsNotEmpty = isRoot && !(CollectionUtils.isEmpty(conditionExpression.getExpressions()) || Objects.nonNull(conditionExpression.getNode()));
        if(isOutermostAndExpIsNotEmpty){
            expressionList.add(conditionExpression);
        }
        return expressionList;
    }

    private int getExpressionNodesCount(List<ConditionExpression> conditionExpressions){
        if(CollectionUtils.isEmpty(conditionExpressions)){
            return 0;
        }
        // Counts statement nodes at every depth, but keyword nodes only come from
        // getCurrentConditionExpressionNodesCount at the top level, so nested keyword nodes are
        // not counted here.
        int count=conditionExpressions.stream().filter(exp -> !CollectionUtils.isEmpty(exp.getChildConditionExpressions())).mapToInt(exp->getExpressionNodesCount(exp.getChildConditionExpressions())).sum();
        return count+conditionExpressions.stream().mapToInt(exp->exp.getExpressions().size()).sum();
    }



    private int getCurrentConditionExpressionNodesCount(List<ConditionExpression> conditionExpressions){
        if(CollectionUtils.isEmpty(conditionExpressions)){
            return 0;
        }
        return (int) conditionExpressions.stream().filter(exp->Objects.nonNull(exp.getNode())).count();
    }




    /**
     * Returns only the children that start with a keyword. Plain groups are merged into the
     * parent, and each keyword child leaves a numbered placeholder in the parent's statements, in
     * order.
     */
    private List<ConditionExpression> getActualChildAndSetExpressions(ConditionExpression parentConditionExp, List<ConditionExpression> childConditionExpressions) {
        if (CollectionUtils.isEmpty(childConditionExpressions)) {
            return childConditionExpressions;
        }
        // 全局占位节点标号
        int index = 0;
        for (ConditionExpression childExp : childConditionExpressions) {
            // 外层 then||else 判断公共语句，仅作树结构使用
            if (Objects.isNull(childExp.getNode())) {
                childExp.getExpressions().forEach(parentConditionExp::addExpression);
                continue;
            }
           // 非公共语句
            OriginalNode node = new OriginalNode();
            // The suffix is the position among keyword children only, starting at 0; plain groups
            // do not advance it.
            node.setNodeText("CONDITION_EXP_PLACEHOLDER_" + index);
            parentConditionExp.addExpression(node);
            index++;
        }
        // The filtered list keeps the same order as the placeholders, so placeholder N matches
        // element N.
        return childConditionExpressions.stream().filter(childExp -> Objects.nonNull(childExp.getNode())).collect(Collectors.toList());
    }


    /**
     * 处理子语句
     *
     * @param conditionExpression 已处理的 expression
     * @param nodes               剩余待处理的节点
     * @return 子语句 expression
     */
    public List<Expression> getExpression(ConditionExpression conditionExpression, List<OriginalNode> nodes, FormulaInfo formula) {
        List<List<Expression>> expressionLists = new ArrayList<>(10);
        LoopIndex loopIndex = new LoopIndex(nodes, 0);
        // Each add method below moves loopIndex forward itself; a branch that does not move it
        // would loop forever on the same node.
        while (loopIndex.getCurrIndex() < loopIndex.getLen()) {
            OriginalNode node = loopIndex.getOriginalNode();

            // Checked against the statements already collected for the current sub-statement,
            // before the node is classified.
            checkDetailNode(node, nodes, loopIndex.getSubExpList(), formula);

            // Order matters: functions, data grades, custom items and items are matched before the
            // literal tests, so a name that also looks like a literal is read as a name.
            if (FormulaUtils.isFunction(formula, node.getNodeText())) {
                // 判断是否是 内置函数
                addFunctionExpression(nodes, formula, null, loopIndex);
            }else if (FormulaUtils.isDataGrade(formula, node.getNodeText())) {
                // 判断是否是 机构下特殊管理层级
                addDataGradeExpression(nodes, formula, null, loopIndex);
            } else if (FormulaUtils.isCalCustomItem(formula, node.getNodeText())) {
                // 判断是否是 自定义计算项
                addCalCustomExpression(formula, null, CalItemParamsEnum.COMMON, loopIndex);
            } else if (FormulaUtils.isCalItem(formula, node.getNodeText())) {
                // 判断是否是 计算项
                addCalExpression(formula, null, CalItemParamsEnum.COMMON, loopIndex);
            } else if (FormulaUtils.isTempVariable(formula, node.getNodeText())) {
                // 判断是否是 临时变量
                addTempVariableExpression(formula, null, loopIndex, node);
            } else if (FormulaUtils.isInvokeMethod(node.getNodeText())) {
                // 判断是否是 包含 . 的语句
                addInvokeMethodExpression(null, loopIndex, node);
            } else if (FormulaUtils.isDate(node.getNodeText())) {
                // A null conditionExpression is treated as not a result assignment.
                boolean isResult = Objects.nonNull(conditionExpression) && conditionExpression.getIsResult();
                // 日期数据类型处理 (包括普通文字)
                Expression dateOrStrExpression = getDateOrStrExpression(nodes, formula, loopIndex.currIndex, loopIndex.subExpList, null, isResult);
                addSimpleNotOperatorExpression(null, loopIndex, node, dateOrStrExpression);
            } else if (FormulaUtils.isString(node.getNodeText())) {
                boolean isResult = Objects.nonNull(conditionExpression) && conditionExpression.getIsResult();
                // 字符串处理 (下拉选择项|普通文字)
                Expression selectOrStrExpression = getSelectOrStrExpression(nodes, formula, loopIndex.currIndex, null, null, isResult);
                addSimpleNotOperatorExpression(null, loopIndex, node, selectOrStrExpression);
            } else if (FormulaUtils.isOperation(node.getNodeText()) && !isAssignmentKey(node.getNodeText())) {
                // 添加四则运算符
                addSimpleOperatorExpression(formula, conditionExpression, null, loopIndex, node);
            } else if (FormulaUtils.isInteger(node.getNodeText())) {
                //  判断是否是 数字
                //  整形
                // 验证整型是否获取到值的合法性
                checkIntegerValue(loopIndex.getCurrIndex(), nodes, node);
                addSimpleNotOperatorExpression(null, loopIndex, node, new IntExpression(node));
            } else if (FormulaUtils.isNumber(node.getNodeText())) {
                //  浮点型
                addSimpleNotOperatorExpression(null, loopIndex, node, new NumExpression(node));
            } else if (FormulaUtils.isBoolean(node.getNodeText())) {
                //  布尔型
                addSimpleNotOperatorExpression(null, loopIndex, node, new BooleanExpression(node));
            } else if(isChildConditionKey(node.getNodeText())){
                addChildConditionExpression(conditionExpression, expressionLists, loopIndex, node);
            } else if (FormulaUtils.isExit(node.getNodeText())) {
                // 判断是否是 exit 关键字
                addSimpleNotOperatorExpression(null, loopIndex, node, new ExitExpression(node));
            } else if (FormulaUtils.isNullType(node.getNodeText())) {
                //  判断是否是 Null 关键字
                addSimpleNotOperatorExpression(null, loopIndex, node, new NullExpression(node));
            } else if (isExportKey(node.getNodeText())) {
                // 判断是否为 export 导出语句
                addExportExpression(nodes, formula, loopIndex);
            } else if (FormulaUtils.isDataType(node.getNodeText())) {
                addDataTypeExpression(nodes, formula, loopIndex, node);
            } else if(!FormulaUtils.isArrayIndex(node, formula)){
                String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，存在未定义的关键字[{2}]。",
                        "FormulaParseService_1", "hrmp-hbp-business",
                        new Object[0]);
                throw new KDBizException(MessageFormat.format(errorMsg, node.getLineIndex() + 1, node.getStartColumnIndex() + 1, node.getNodeText()));
            }else{
                // 判断是否是数组下标，这里仅作拼接处理
                addArrayExpression(loopIndex, node);
            }
            // 当前语句即将处理结束，
            // 续上当前复杂 if 的联合计算项语句集合
            if (loopIndex.getCurrIndex() == loopIndex.getLen() && loopIndex.getSubExpList().size() > 0) {
                expressionLists.add(loopIndex.getSubExpList());
            }

        }
        // Every collected sub-statement list is passed on; what is returned depends on that
        // method.
        return addCalExpressionAndReturnCommonList(expressionLists);
    }

    /**
     * 下拉框类型 或者 文本类型
     *
     * @param nodes            上下文
     * @param formula          计算公式
     * @param currentIndex     当前遍历的字符串的游标位置，角标从 0 开始
     * @param entityNode       如果是被赋值的语句，则字符串一定是某个选择框的，可直接拿到被赋值的语句
     * @param complexNode      如果是复杂字符串，会进行数据的合并
     * @param isResult         是否是结果的赋值语句
     * @return 是 下拉框则返回 SelectItem 否则， 返回 StrExpression ，不返回 null
     */
    private Expression getSelectOrStrExpression(List<OriginalNode> nodes, FormulaInfo formula,int currentIndex, OriginalNode entityNode,OriginalNode complexNode, boolean isResult) {
        OriginalNode node = nodes.get(currentIndex);
        // Inside a compound string the text is never looked up as a select item.
        if (Objects.nonNull(complexNode)) {
            // 当前为复杂语句，这里设置为文本
            return new StrExpression(node);
        }
        // 判断是否是下拉框的选择项字符串
        // 1、当前字符串是否为被赋值的语句最后一个字符串
        // 2、当前字符串是否为被赋值的语句中的任一个字符串
        if (Objects.isNull(entityNode) && !isResult) {
            // Walk left from the nearest node and take the first item found; index 0 has no left
            // neighbour, so the loop stops at 1.
            for(int nodesIndex=currentIndex; nodesIndex>=1;nodesIndex--){
                OriginalNode preNode=nodes.get(nodesIndex-1);
                if (FormulaUtils.isItem(formula, preNode.getNodeText())) {
                    entityNode = preNode;
                    break;
                }
            }
            // 左侧没有计算项时，向右最多查找两个节点
            if(entityNode==null){
                int lineSize=nodes.size();
                // Needs two nodes to the right of the current one, so a string among the last two
                // nodes never looks right.
                if(currentIndex+2<lineSize){
                    int nodeIndex=currentIndex;
                    for(int time=0;time<2;time++){
                        // Only the next two nodes are checked, e.g. the item in "'x' = item".
                        OriginalNode afterNode=nodes.get(nodeIndex+1);
                        if (FormulaUtils.isItem(formula, afterNode.getNodeText())) {
                            entityNode = afterNode;
                            break;
                        }
                        nodeIndex++;
                    }
                }
            }
        }
        // 如果该字符串不是选择项的字符串，直接返回。
        if (Objects.isNull(entityNode) && !isResult) {
            return new StrExpression(node);
        }
        CalItem calItem;
        if (isResult) {
            calItem = formula.getResultItem();
        } else {
            calItem = formula.getCalItemMap().get(entityNode.getNodeText());
        }
        if (calItem == null) {
            return new StrExpression(node);
        }
        // 找到字符串或直接对应的计算项
        // 当前字符串属于被赋值语句
        if (CalItemTypeEnum.BASE_DATA == calItem.getItemType() && HRStringUtils.isNotEmpty(calItem.getEntityNumber()) && HRStringUtils.isNotEmpty(calItem.getPropertyField())) {
            // 基础资料类型
            return getBaseDataOrStrExpression(node, calItem);
        } else if (CalItemTypeEnum.ENUM == calItem.getItemType() && HRStringUtils.isNotEmpty(calItem.getEntityNumber()) && HRStringUtils.isNotEmpty(calItem.getPropertyField())) {
            // 枚举类型
            return getEnumOrStrExpression(node, calItem);
        } else {
            return new StrExpression(node);
        }
    }

    /**
     * 判断日期
     *
     * @param nodes            上下文
     * @param formula          计算公式
     * @param currentIndex     当前遍历的字符串的游标位置，角标从 0 开始
     * @param expressionList   已解析的表达式
     * @param complexNode      如果是复杂字符串，会进行数据的合并
     * @param isResult         是否是结果的赋值语句
     * @return 返回 StrExpression 、DateExpression 、DateTimeExpression 三选一且不返回 null
     */
    private Expression getDateOrStrExpression( List<OriginalNode> nodes, FormulaInfo formula,int currentIndex,List<Expression> expressionList, OriginalNode complexNode, boolean isResult) {
        OriginalNode node = nodes.get(currentIndex);
        if (Objects.nonNull(complexNode)) {
            // 复杂语句，return
            if (node.getNodeText().contains(":")) {
                // yyyy-MM-dd HH:mm:ss
                node.setDataType(DataTypeEnum.DATETIME);
                return new DateTimeExpression(node);
            } else {
                // yyyy-MM-dd
                node.setDataType(DataTypeEnum.DATE);
                return new DateExpression(node);
            }
        }
        // 当前字符串一定是赋值语句的最后一个字符串
        if (isResult) {
            // 如果是对结果的赋值
            ResultItem resultItem = formula.getResultItem();
            // 取结果的类型
            DataTypeEnum dataType = resultItem.getDataType();
            if (DataTypeEnum.TEXT == dataType) {
                // 如果我们指定了结果返回为字符串，则当前为字符串
                return new StrExpression(node);
            } else if (DataTypeEnum.DATETIME == dataType) {
                // 日期时间
                node.setDataType(DataTypeEnum.DATETIME);
                return new DateTimeExpression(node);
            } else {
                // 日期
                node.setDataType(DataTypeEnum.DATE);
                return new DateExpression(node);
            }
        }

        // 找到等号左边的参数
        // 当前语句已经找到当前字符串是属于稍左赋值语句的最后一位
        int expressionSize=expressionList.size();
        // The assigned target is taken as the statement two places back, as in target, '=', date.
        if (expressionSize - 2 >= 0) {
            Expression expression = expressionList.get(expressionSize - 2);
            if (expression instanceof AssExpression) {
                CalItem calItem = ((AssExpression) expression).getCalItem();
                DataTypeEnum dataTypeEnum;
                if (calItem != null) {
                    dataTypeEnum = calItem.getDataType();
                } else {
                    dataTypeEnum = ((AssExpression) expression).getDataType();
                }
                if (DataTypeEnum.TEXT == dataTypeEnum) {
                    // 如果被赋值的计算项返回为字符串，则当前也是字符串
                    return new StrExpression(node);
                } else if (DataTypeEnum.DATETIME == dataTypeEnum) {
                    // 日期时间
                    node.setDataType(DataTypeEnum.DATETIME);
                    return new DateTimeExpression(node);
                } else {
                    // 日期
                    node.setDataType(DataTypeEnum.DATE);
                    return new DateExpression(node);
                }
            }
        }
        // 向右找关系比较的参数
        if (currentIndex + 2 < nodes.size()) {
            // Looks two nodes right for a compared item, as in date, operator, item. A matched
            // item is assumed to be in getCalItemMap, because calItem is not null-checked.
            OriginalNode itemNode = nodes.get(currentIndex + 2);
            if (FormulaUtils.isItem(formula, itemNode.getNodeText())) {
                CalItem calItem = formula.getCalItemMap().get(itemNode.getNodeText());
                DataTypeEnum dataTypeEnum = calItem.getDataType();
                if (DataTypeEnum.TEXT == dataTypeEnum) {
                    // 如果比较的计算项为字符串，则当前为字符串
                    return new StrExpression(node);
                } else if (DataTypeEnum.DATETIME == dataTypeEnum) {
                    // 日期时间
                    node.setDataType(DataTypeEnum.DATETIME);
                    return new DateTimeExpression(node);
                } else {
                    // 日期
                    node.setDataType(DataTypeEnum.DATE);
                    return new DateExpression(node);
                }
            }

        }

        // 包含了 : 则一定是时间
        if (node.getNodeText().contains(":")) {
            // 日期时间
            node.setDataType(DataTypeEnum.DATETIME);
            return new DateTimeExpression(node);
        } else {
            // 日期
            node.setDataType(DataTypeEnum.DATE);
            return new DateExpression(node);
        }
    }


    /**
     * The node text is quoted, so the first and last character are removed. With several
     * comma-separated fields, the inner text is split on "_" and matched field by field; with one
     * field the whole inner text is used. Example: fields "number,name" and 'A01_Tom' give
     * number=A01 and name=Tom.
     */
    public static Expression getBaseDataOrStrExpression(OriginalNode node, CalItem calItem) {
        String entityNumber = calItem.getEntityNumber();
        String propertyField = calItem.getPropertyField();
        String[] fields = propertyField.split(",");
        String[] splitStr;
        if (fields.length == 1) {
            splitStr = new String[]{node.getNodeText().substring(1, node.getNodeText().length() - 1)};
        } else {
            splitStr = node.getNodeText().substring(1, node.getNodeText().length() - 1).split("_");
        }
        // If the part count and field count differ, no lookup is done, e.g. 'A_B_C' against two
        // fields.
        if (splitStr.length != fields.length) {
            return new StrExpression(node);
        }
        List<QFilter> qFilterList = Lists.newArrayListWithExpectedSize(splitStr.length);
        for (int index = 0; index < splitStr.length; index++) {
            qFilterList.add(new QFilter(fields[index], "=", splitStr[index]));
        }
        QFilter[] qFilters = calItem.getqFilters();
        // Extra filters on the item narrow the lookup; the query returns one row ordered by the
        // item's orders.
        if (qFilters != null && qFilters.length > 0) {
            qFilterList.addAll(Arrays.asList(qFilters));
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNumber);
        DynamicObject baseData = helper.queryOriginalOne("id," + calItem.getPropertyField(),
                qFilterList.toArray(new QFilter[0]), calItem.getOrders());
        if (Objects.nonNull(baseData)) {
            return new SelectItemExpression(node, SelectItem.getSelectItemByBaseData(calItem, baseData));
        } else {
            return new StrExpression(node);
        }
    }

    /**
     * Unlike base data, an enum string that matches no option throws instead of falling back to
     * text; a property that is not a combo also throws.
     */
    public static Expression getEnumOrStrExpression( OriginalNode node, CalItem calItem) {
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(calItem.getEntityNumber());
        DynamicProperty property = mainEntityType.getProperty(calItem.getPropertyField());
        if (property instanceof ComboProp) {
            // 下拉框获取的内容
            List<ValueMapItem> comboItems = ((ComboProp) property).getComboItems();
            if (comboItems == null) {
                // 如果下拉框配置为空，则抛错
                throw new KDBizException(MessageFormat.format("{0} is empty enum select in metadata {1}",
                        calItem.getPropertyField(), calItem.getEntityNumber()));
            }
            ValueMapItem item = null;
            // 匹配当前值是否在枚举选项中
            for (ValueMapItem valueMapItem : comboItems) {
                String name = valueMapItem.getName().getLocaleValue();
                String value = valueMapItem.getValue();
                // The text may match an option's display name or its stored value, each in the
                // form getShowKey gives; the first match wins.
                if (node.getNodeText().equals(SelectItem.getShowKey(name))
                        || node.getNodeText().equals(SelectItem.getShowKey(value))) {
                    item = valueMapItem;
                    break;
                }
            }
            if (item != null) {
                // 当前值是枚举值，设置为下拉
                return new SelectItemExpression(node, SelectItem.getSelectItemByValueMapItem(calItem, item));
            } else {
                // 当前值不是枚举值，抛错
                String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，[{2}]在计算项目[{3}]的枚举选项中不存在。",
                        "FormulaParseService_57", "hrmp-hbp-business",
                        new Object[0]);
                throw new KDBizException(MessageFormat.format(errorMsg,
                        node.getLineIndex() + 1,
                        node.getStartColumnIndex() + 1,
                        node.getNodeText(),
                        calItem.getName()));
            }
        } else {
            // 当前计算项的属性配置不正确：选择枚举类型来源于非枚举类型的字段
            throw new KDBizException(MessageFormat.format("{0} is not a enum field in metadata {1}",
                    calItem.getPropertyField(), calItem.getEntityNumber()));
        }
    }
}
