/*
 * Static helpers for a formula parser: they classify a node's text as an operator, keyword, data
 * type, item, temporary variable, function, data grade, data grade result or literal, rank
 * operators, build lookup collections from item lists, and decide whether a node may be assigned
 * to. Most classifiers look the text up in enum alias maps or in the maps a FormulaInfo holds.
 * Many of them return false, rather than failing, when the text, the FormulaInfo or its map is
 * null. The class also queries form metadata for entities that inherit the formula template, and
 * supplies a stream predicate that keeps the first element for each key.
 */
package kd.hr.hbp.business.service.formula.utils;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.service.formula.entity.FormulaInfo;
import kd.hr.hbp.business.service.formula.entity.expression.OperatorExpression;
import kd.hr.hbp.business.service.formula.entity.item.CalItem;
import kd.hr.hbp.business.service.formula.entity.item.DataGradeItem;
import kd.hr.hbp.business.service.formula.entity.item.DataGradeResultItem;
import kd.hr.hbp.business.service.formula.entity.item.Item;
import kd.hr.hbp.business.service.formula.entity.item.ReturnItem;
import kd.hr.hbp.business.service.formula.entity.item.TreeNodeItem;
import kd.hr.hbp.business.service.formula.entity.node.OriginalNode;
import kd.hr.hbp.business.service.formula.enums.ConditionEnum;
import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;
import kd.hr.hbp.business.service.formula.enums.FormulaKeyEnum;
import kd.hr.hbp.business.service.formula.enums.InvokeMethodEnum;
import kd.hr.hbp.business.service.formula.enums.OperatorEnum;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.lang3.StringUtils;

public class FormulaUtils {

    /**
     * Optional sign then one or more digits, so "+12" and "-3" match but "1.0", " 7" and the empty
     * string do not.
     */
    private final static String IS_INTEGER = "^[-+]?[\\d]+$";

    private final static Pattern IS_INTEGER_PATTERN = Pattern.compile(IS_INTEGER);

    /**
     * Allows only digits, slash, hyphen, colon and whitespace, which rejects text with letters
     * before the slower date parse runs.
     */
    private final static String IS_DATE = "^[0-9/\\-:\\s]+$";

    private final static Pattern IS_DATE_STR_PATTERN = Pattern.compile(IS_DATE);

    /**
     * Joins category and name, so category "A" with name "b" gives the key "A[b]"; itemListToMap
     * uses this key.
     */
    public static String getItemMapKey(String itemCategory, String name) {
        return itemCategory + "[" + name + "]";
    }

    /**
     * Items with an empty unique code are skipped, and a null or empty list gives an empty map.
     * When several items share a key, a later leaf replaces the stored item, and a later parent
     * replaces a stored parent but not a stored leaf. For example, leaf L then parent P keeps L,
     * while parent P then leaf L ends with L.
     */
    public static Map<String, TreeNodeItem> itemListToMap(List<TreeNodeItem> items) {
        if (!CollectionUtils.isEmpty(items)) {
            Map<String, TreeNodeItem> itemMap = new HashMap<String, TreeNodeItem>(items.size());
            for (TreeNodeItem treeNodeItem : items) {
                if (HRStringUtils.isNotEmpty(treeNodeItem.getUniqueCode())) {
                    itemMap.putIfAbsent(getItemMapKey(treeNodeItem.getItemCategory(), treeNodeItem.getName()), treeNodeItem);
                    // The key is always present here because putIfAbsent ran just before; on first
                    // insertion the item is merged with itself, which leaves it unchanged.
                    itemMap.computeIfPresent(getItemMapKey(treeNodeItem.getItemCategory(), treeNodeItem.getName()), (key, oldValue) -> {
                        if (!treeNodeItem.isHasChild()) {
                            return treeNodeItem;
                        }
                        if (oldValue.isHasChild()) {
                            return treeNodeItem;
                        } else {
                            return oldValue;
                        }
                    });
                }

            }
            return itemMap;
        } else {
            return new HashMap(16);
        }
    }

    /**
     * Returns the distinct categories of the items; a null or empty list gives an empty set.
     */
    public static Set<String> getItemCategorySet(List<? extends TreeNodeItem> items) {
        if (!CollectionUtils.isEmpty(items)) {
            Set<String> itemCategorySet = new HashSet<>(16);
            for (Item obj : items) {
                itemCategorySet.add(obj.getItemCategory());
            }
            return itemCategorySet;
        } else {
            return new HashSet<>(16);
        }
    }

    /**
     * Builds a new map on each call, keyed by the FormulaKeyEnum alias found for each condition's
     * name.
     */
    public static Map<String, ConditionEnum> getConditionMap() {
        Map<String, ConditionEnum> conditionKeyMap = new HashMap<String, ConditionEnum>(16);
        for (ConditionEnum conditionKeyEnum : ConditionEnum.values()) {
            conditionKeyMap.put(FormulaKeyEnum.getByAlias(conditionKeyEnum.getName()).getAlias(), conditionKeyEnum);
        }
        return conditionKeyMap;
    }

    public static Map<String, OperatorEnum> getOperatorMap() {
        return OperatorEnum.getAliasCacheMap();
    }

    public static Map<String, DataTypeEnum> getDataTypeMap() {
        return DataTypeEnum.getAliasCacheMap();
    }

    /**
     * A higher number binds tighter: parentheses 9, multiply and divide 6, plus and minus 5,
     * comparisons and CONTAIN 2, AND and OR 1, and any other operator 0.
     */
    public static int getOperatorPriority(OperatorEnum operatorEnum) {
        switch (operatorEnum) {
            case LPARENTHESES:
                //左括号
            case RPARENTHESES:
                //右括号
                return 9;
            case MULTIPLY:
                //乘号
            case DIVIDE:
                //除号
                return 6;
            case PLUS:
                //加号
            case SUBTRACT:
                //减号
                return 5;
            case EQUAL:
                //等于号
            case UNEQUAL:
                //不等与
            case GT:
                //大于
            case LT:
                //小于
            case GTOREQUAL:
                //大于等于
            case LTOREQUAL:
                //小于等于
            case CONTAIN:
                //in
                return 2;
            case AND:
                //AND
            case OR:
                //OR
                return 1;
            default:
                return 0;
        }
    }

    /**
     * Positive when the first operator binds tighter. For example, MULTIPLY against PLUS gives 6 -
     * 5 = 1, and PLUS against AND gives 5 - 1 = 4.
     */
    public static int compareOperatorPriority(OperatorEnum operatorEnum1, OperatorEnum operatorEnum2) {
        return getOperatorPriority(operatorEnum1) - getOperatorPriority(operatorEnum2);
    }

    /**
     * Both nodes' text must be operator aliases; text with no alias yields a null enum, and
     * switching on null throws NullPointerException.
     */
    public static int compareOperatorPriority(OperatorExpression operatorExpression1, OperatorExpression operatorExpression2) {
        Map<String, OperatorEnum> operationMap = getOperatorMap();
        OperatorEnum operatorEnum1 = operationMap.get(operatorExpression1.getNode().getNodeText());
        OperatorEnum operatorEnum2 = operationMap.get(operatorExpression2.getNode().getNodeText());
        return compareOperatorPriority(operatorEnum1, operatorEnum2);
    }

    /**
     * Gives null when the node's text is not an operator alias.
     */
    public static OperatorEnum getOperatorEnum(OperatorExpression operatorExpression) {
        return OperatorEnum.getAliasCacheMap().get(operatorExpression.getNode().getNodeText());
    }

    /**
     * Drops the first three characters and the last one, so text must be at least three characters
     * long; for example, "abc(x)" becomes "x".
     */
    public static String subStringNodeText(String nodeText) {
        if (null == nodeText) {
            return null;
        }
        return nodeText.substring(3, nodeText.length() - 1);
    }

    public static boolean isFormulaKey(String nodeText) {
        return FormulaKeyEnum.getAliasCacheMap().containsKey(nodeText);
    }

    public static boolean isOperation(String nodeText) {
        return getOperatorMap().containsKey(nodeText);
    }

    public static boolean isDataType(String nodeText) {
        return getDataTypeMap().containsKey(nodeText);
    }

    public static boolean isNullType(String nodeText) {
        DataTypeEnum dataTypeEnum = getDataTypeMap().get(nodeText);
        return DataTypeEnum.NULL == dataTypeEnum;
    }

    public static boolean isNotNullDataType(String nodeText) {
        boolean isDataType = isDataType(nodeText);
        if (isDataType) {
            DataTypeEnum dataTypeEnum = getDataTypeMap().get(nodeText);
            return DataTypeEnum.NULL != dataTypeEnum;
        } else {
            return false;
        }
    }

    /**
     * Bracketed text counts as an index when its inner text is an integer literal, as in "[2]", or
     * a temporary variable declared INT, as in "[i]". A temporary variable of any other type
     * throws, and an unknown name or unbracketed text gives false.
     */
    public static boolean isArrayIndex(OriginalNode node, FormulaInfo formula) {
        String nodeText = node.getNodeText();
        if (HRStringUtils.isNotEmpty(nodeText) && nodeText.startsWith("[") && nodeText.endsWith("]")) {
            String index = nodeText.substring(1, nodeText.length() - 1);
            if (isInteger(index)) {
                return true;
            } else {
                OriginalNode tempVariable = formula.getTempVariableMap().get(getTempVariableCode(index));
                if (Objects.nonNull(tempVariable)) {
                    if (DataTypeEnum.INT == tempVariable.getDataType()) {
                        return true;
                    }
                    // The node's line and column indexes start at zero, so one is added to each to
                    // match the numbering that users see.
                    throw new KDBizException(MessageFormat.format(ResManager.loadKDString("第{0}行，第{1}列，[{2}]作为数组索引,必须定义为整数。", "FormulaUtils_0", "hrmp-hbp-business", new Object[0]), (node.getLineIndex() + 1), (node.getStartColumnIndex() + 1), node.getNodeText()));
                }
            }
        }
        return false;
    }

    public static boolean isFunction(FormulaInfo formulaInfo, String nodeText) {
        if (null == nodeText || Objects.isNull(formulaInfo) || Objects.isNull(formulaInfo.getFcMap())) {
            return false;
        } else {
            return Objects.nonNull(formulaInfo.getFcMap().get(nodeText));
        }
    }

    public static boolean isDataGrade(FormulaInfo formulaInfo, String nodeText) {
        if (null == nodeText || Objects.isNull(formulaInfo) || Objects.isNull(formulaInfo.getDataGradeMap())) {
            return false;
        } else {
            return Objects.nonNull(formulaInfo.getDataGradeMap().get(nodeText));
        }
    }

    /**
     * True only when nodeText is a return key of the data grade named by dataGradeText and the
     * node right after it is a right parenthesis. For example, nodes "x" then ")" with index
     * pointing at "x" pass if "x" is a return key.
     */
    public static boolean isDataGradeResult(FormulaInfo formulaInfo, String dataGradeText, String nodeText, int index, List<OriginalNode> nodes) {
        if (null == dataGradeText || null == nodeText || Objects.isNull(formulaInfo)
                || Objects.isNull(formulaInfo.getDataGradeMap()) || nodes == null) {
            return false;
        }
        //判断nodeText右边是否是括号
        if (index + 1 >= nodes.size()) {
            // The node is the last one, so there is no following token to read.
            return false;
        }
        DataGradeItem dataGradeItem = formulaInfo.getDataGradeMap().get(dataGradeText);
        if (Objects.isNull(dataGradeItem) || Objects.isNull(dataGradeItem.getReturnDataMap())) {
            return false;
        }
        OriginalNode nextNode = nodes.get(index + 1);
        if (!OperatorEnum.RPARENTHESES.getAlias().equals(nextNode.getNodeText())) {
            return false;
        }
        return Objects.nonNull(dataGradeItem.getReturnDataMap().get(nodeText));
    }


    /**
     * Accepts any calculation item, custom or not; isCalItem and isCalCustomItem below split the
     * same map by the custom flag.
     */
    public static boolean isItem(FormulaInfo formulaInfo, String nodeText) {
        if (null == nodeText || Objects.isNull(formulaInfo) || Objects.isNull(formulaInfo.getCalItemMap())) {
            return false;
        }
        CalItem calItem = formulaInfo.getCalItemMap().get(nodeText);
        return Objects.nonNull(calItem);
    }


    public static boolean isCalItem(FormulaInfo formulaInfo, String nodeText) {
        if (null == nodeText || Objects.isNull(formulaInfo) || Objects.isNull(formulaInfo.getCalItemMap())) {
            return false;
        } else {
            CalItem calItem = formulaInfo.getCalItemMap().get(nodeText);
            if (Objects.nonNull(calItem)) {
                return !calItem.isCustomItem();
            } else {
                return false;
            }
        }
    }

    public static boolean isCalCustomItem(FormulaInfo formulaInfo, String nodeText) {
        if (null == nodeText || Objects.isNull(formulaInfo) || Objects.isNull(formulaInfo.getCalItemMap())) {
            return false;
        } else {
            CalItem calItem = formulaInfo.getCalItemMap().get(nodeText);
            if (Objects.nonNull(calItem)) {
                return calItem.isCustomItem();
            } else {
                return false;
            }
        }
    }

    /**
     * Reads the item's own assignment flag, regardless of whether it is custom.
     */
    public static boolean isCanAssignmentItem(FormulaInfo formulaInfo, String nodeText) {
        if (null == nodeText || Objects.isNull(formulaInfo) || Objects.isNull(formulaInfo.getCalItemMap())) {
            return false;
        } else {
            CalItem calItem = formulaInfo.getCalItemMap().get(nodeText);
            if (Objects.nonNull(calItem)) {
                return calItem.isCanAssignment();
            } else {
                return false;
            }
        }
    }


    /**
     * The temporary-variable map is keyed with a leading underscore, so the name "rate" is looked
     * up as "_rate".
     */
    public static boolean isTempVariable(FormulaInfo formulaInfo, String nodeText) {
        if (null == nodeText || Objects.isNull(formulaInfo) || Objects.isNull(formulaInfo.getTempVariableMap())) {
            return false;
        } else {
            return Objects.nonNull(formulaInfo.getTempVariableMap().get(getTempVariableCode(nodeText)));
        }
    }

    /**
     * True only when the text is the alias of the EXIT keyword.
     */
    public static boolean isExit(String nodeText) {
        return FormulaKeyEnum.EXIT == FormulaKeyEnum.getByAlias(nodeText);
    }

    /**
     * Null gives a lone underscore, so it never matches a variable with a real name.
     */
    public static String getTempVariableCode(String nodeText) {
        if (Objects.isNull(nodeText)) {
            return "_";
        }
        return "_"+nodeText;
    }

    /**
     * Accepts anything BigDecimal can parse, such as "-0.5" or "1e3"; null and malformed text both
     * raise exceptions here and give false.
     */
    public static boolean isNumber(String str) {
        try {
            BigDecimal decimal = new BigDecimal(str);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * The text must not be null, since the matcher is built directly from it.
     */
    public static boolean isInteger(String str) {
        return IS_INTEGER_PATTERN.matcher(str).matches();
    }

    /**
     * A string literal is recognised only by its leading quote alias; the text must not be null.
     */
    public static boolean isString(String str) {
        return str.startsWith(OperatorEnum.QUOT.getAlias());
    }

    /**
     * Requires both the leading SPOT alias and a known InvokeMethodEnum entry for the full text.
     */
    public static boolean isInvokeMethod(String str) {
        return str.startsWith(OperatorEnum.SPOT.getAlias()) && Objects.nonNull(InvokeMethodEnum.getInvokeMethodEnum(str));
    }

    /**
     * Text must start with the quote alias, then every double quote is removed, the result must
     * pass the character filter, and it must parse as a date. Any exception on the way gives
     * false.
     */
    public static boolean isDate(String str) {
        try {
            if (!HRStringUtils.isNotEmpty(str) || !str.startsWith(OperatorEnum.QUOT.getAlias())) {
                return false;
            }
            String dateStr = str.replace("\"", "");

            if (!IS_DATE_STR_PATTERN.matcher(dateStr).matches()) {
                return false;
            }
            HRDateTimeUtils.parseDate(dateStr);
        } catch (Exception exception) {
            return false;
        }
        return true;
    }

    /**
     * The comparison is done with BigDecimal, so values wider than a long still work; "2147483648"
     * gives true. Non-numeric text throws NumberFormatException.
     */
    public static boolean isGtMaxInteger(String value) {
        if (value == null) {
            return false;
        }
        BigDecimal maxValue = new BigDecimal(String.valueOf(Integer.MAX_VALUE));
        BigDecimal compareValue = new BigDecimal(value);
        return maxValue.compareTo(compareValue) < 0;
    }

    /**
     * Mirrors isGtMaxInteger on the lower bound, so "-2147483649" gives true and "-2147483648"
     * gives false.
     */
    public static boolean isLtMinInteger(String value) {
        if (value == null) {
            return false;
        }
        BigDecimal minValue = new BigDecimal(String.valueOf(Integer.MIN_VALUE));
        BigDecimal compareValue = new BigDecimal(value);
        return minValue.compareTo(compareValue) > 0;
    }

    /**
     * Converts by writing the map to JSON and reading it back as the target class; a null map
     * gives null.
     */
    public static <T> T  convertMapToObject(Map map, Class<T> clazz) {
        if (Objects.nonNull(map)) {
            return SerializationUtils.fromJsonString(SerializationUtils.toJsonString(map), clazz);
        }
        return null;
    }

    /**
     * Case-insensitive, so "TRUE" and "False" match; null gives false.
     */
    public static boolean isBoolean(String str) {
        return "true".equalsIgnoreCase(str) || "false".equalsIgnoreCase(str);
    }


    /**
     * The node must be a custom item, a calculation item or a temporary variable. The first node
     * always qualifies. After an operator node, it qualifies only if that operator is QUOT, EMPTY
     * or a right parenthesis. After a non-operator node, it qualifies unless that node is a
     * non-null data type, so in "int x" the x is a declaration and gives false.
     */
    public static boolean isAssignmentMeaning(FormulaInfo formula, List<OriginalNode> nodes, int index) {
        if (index < 0) {
            return false;
        }
        OriginalNode originalNode = nodes.get(index);
        boolean isCustomItem = FormulaUtils.isCalCustomItem(formula, originalNode.getNodeText());
        boolean isCalItem = FormulaUtils.isCalItem(formula, originalNode.getNodeText());
        boolean isTempVariable = FormulaUtils.isTempVariable(formula, originalNode.getNodeText());
        if (!isCustomItem && !isCalItem && !isTempVariable) {
            return false;
        }
        OperatorEnum preOpEnum = null;
        boolean preNodeIsDataType = false;
        if(index > 0){
            preOpEnum = OperatorEnum.getAliasCacheMap().get(nodes.get(index - 1).getNodeText());
             preNodeIsDataType = FormulaUtils.isNotNullDataType(nodes.get(index - 1).getNodeText());
            if (Objects.nonNull(preOpEnum)) {
                return preOpEnum == OperatorEnum.QUOT || preOpEnum == OperatorEnum.EMPTY || preOpEnum == OperatorEnum.RPARENTHESES;
            } else {
                return !preNodeIsDataType;
            }
        }else{
            return true;
        }
    }

    /**
     * Same previous-node rules as isAssignmentMeaning, but the node must be an item flagged as
     * assignable or a temporary variable.
     */
    public static boolean checkIsCanAssignment(FormulaInfo formula, List<OriginalNode> nodes, int index) {
        if (index < 0) {
            return false;
        }
        OriginalNode originalNode = nodes.get(index);
        boolean isAssignmentItem = FormulaUtils.isCanAssignmentItem(formula, originalNode.getNodeText());
        boolean isTempVariable = FormulaUtils.isTempVariable(formula, originalNode.getNodeText());
        if (!isAssignmentItem && !isTempVariable) {
            return false;
        }
        OperatorEnum preOpEnum = null;
        boolean preNodeIsDataType = false;
        if(index > 0){
            preOpEnum = OperatorEnum.getAliasCacheMap().get(nodes.get(index - 1).getNodeText());
             preNodeIsDataType = FormulaUtils.isNotNullDataType(nodes.get(index - 1).getNodeText());
            if (Objects.nonNull(preOpEnum)) {
                return preOpEnum == OperatorEnum.QUOT || preOpEnum == OperatorEnum.EMPTY || preOpEnum == OperatorEnum.RPARENTHESES;
            } else {
                return !preNodeIsDataType;
            }
        }else{
            return true;
        }
    }


    /**
     * Each DataGradeItem is preceded in the result by one DataGradeResultItem for each key of its
     * return map; other items are copied unchanged. A null list gives an empty list.
     */
    public static List<TreeNodeItem> getDataGradeTreeItemList(List<? extends TreeNodeItem> dataGradeItemList) {
        if (Objects.nonNull(dataGradeItemList)) {
            List<TreeNodeItem> returnList = Lists.newArrayListWithExpectedSize(3 * dataGradeItemList.size());
            for (TreeNodeItem nodeItem : dataGradeItemList) {
                if (nodeItem instanceof DataGradeItem) {
                    Map<String, ReturnItem> resultDataMap = ((DataGradeItem) nodeItem).getReturnDataMap();
                    for (String resultName : resultDataMap.keySet()) {
                        returnList.add(new DataGradeResultItem((DataGradeItem) nodeItem, resultName));
                    }
                }
                returnList.add(nodeItem);
            }
            return returnList;
        } else {
            return Lists.newArrayListWithExpectedSize(16);
        }
    }

    /**
     * Finds the form metadata numbered hbp_formulatpl, then every metadata record whose
     * inheritPath contains its id. Only numbers whose entity type loads and has a non-empty alias
     * are kept, and each one is wrapped in its own service helper.
     */
    public static List<HRBaseServiceHelper> getFormulaTplAllChildMetaServiceHelper() {
        HRBaseServiceHelper metaHelper = new HRBaseServiceHelper("bos_formmeta");
        QFilter numberFilter = new QFilter("number", "=", "hbp_formulatpl");
        DynamicObject parentMeta = metaHelper.queryOne(new QFilter[]{numberFilter});
        String parentId = parentMeta.getString("id");

        // The percent signs on both sides match the parent id anywhere in the inheritance path.
        QFilter sonFilter = new QFilter("inheritPath", "like", "%" + parentId + "%");

        DynamicObject[] sonMetas = metaHelper.queryOriginalArray("number", new QFilter[]{sonFilter});
        List<String> numberList = Lists.newArrayListWithCapacity(sonMetas.length);
        for (DynamicObject son : sonMetas) {
            String number = son.getString("number");
            try {
                MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(number);
                if (!StringUtils.isEmpty(dataEntityType.getAlias())) {
                    numberList.add(number);
                }
            } catch (Exception e) {
                //元数据无法加载的实体跳过
            }

        }
        return numberList.stream().map(HRBaseServiceHelper::new).collect(Collectors.toList());
    }

    /**
     * The predicate keeps state between calls and passes only the first element seen for each key,
     * so each stream needs a new predicate. ConcurrentHashMap rejects null keys, so the key
     * extractor must not return null.
     */
    public static <T> Predicate<T> distinctByKey(Function<? super T, Object> keyExtractor) {
        Map<Object, Boolean> map = new ConcurrentHashMap<>();
        return t -> map.putIfAbsent(keyExtractor.apply(t), Boolean.TRUE) == null;
    }
}
