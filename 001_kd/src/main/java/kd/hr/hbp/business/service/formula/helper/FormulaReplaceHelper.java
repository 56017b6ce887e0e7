/*
 * Converts formula text between its typed form and a form keyed by unique codes, and builds the
 * code-to-display-name map used to turn it back. replaceToUniqueKey splices unique keys into a
 * FormulaInfo's original code at the positions its OriginalNode list records, and stores the
 * result as the unique-key code. transfer walks a node list and rebuilds a display string,
 * swapping node texts for names from a map such as the one getUniqueCodeToDisplayNameMap returns.
 * That map is filled from item collections, from base data and enum references stored on the
 * formula object, and from keyword aliases, with later sources overwriting earlier keys.
 */
package kd.hr.hbp.business.service.formula.helper;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Table;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.ComboProp;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.formula.entity.FormulaInfo;
import kd.hr.hbp.business.service.formula.entity.floatcontrol.SelectItem;
import kd.hr.hbp.business.service.formula.entity.item.CalItem;
import kd.hr.hbp.business.service.formula.entity.item.Item;
import kd.hr.hbp.business.service.formula.entity.node.OriginalNode;
import kd.hr.hbp.business.service.formula.enums.FormulaKeyEnum;
import kd.hr.hbp.business.service.formula.utils.FormulaUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 处理ID、唯一Key和名字的转换
 */
public class FormulaReplaceHelper {

    /**
     * Line separator used both to rejoin rewritten lines and to break lines in the display string,
     * so these outputs use a bare newline even when the source used CRLF.
     */
    private static final char NEWLINE = '\n';

    /**
     * 将 dto 的原始文本计算公式替换为唯一Key
     *
     * @param formulaInfo 公式内容
     */
    public static void replaceToUniqueKey(FormulaInfo formulaInfo) {
        // 分别读取各行信息
        String formulaText = formulaInfo.getOriginalCode();
        // Splitting on an optional carriage return keeps line indexes aligned with node line
        // indexes for both LF and CRLF text.
        String[] originalLines = formulaText.split("\\r?\\n");

        // 使用唯一Key替换字段名和属性名
        String uniqueKeyCode = formulaInfo.getOriginalCode(); // 为空替代，默认原始Code
        List<OriginalNode> originalKeys = formulaInfo.getOriginalKeys();
        if (Objects.nonNull(originalKeys)) {
            // Sorting by start column before grouping leaves each line's list in left-to-right
            // order, which the slicing below needs because each copied piece runs from the
            // previous node's end to the next node's start.
            Map<Integer, List<OriginalNode>> lineUniqueKeyNodes = originalKeys.stream().sorted(
                    Comparator.comparingInt(OriginalNode::getStartColumnIndex)).collect(Collectors.groupingBy
                    (OriginalNode::getLineIndex));
            // With no nodes the code stays the original text, carriage returns included.
            if (!lineUniqueKeyNodes.isEmpty()) {
                for (int lineIndex = 0; lineIndex < originalLines.length; lineIndex++) {
                    List<OriginalNode> uniqueKeyNodes = lineUniqueKeyNodes.get(lineIndex);
                    // Lines without nodes keep their text unchanged, tabs included.
                    if (Objects.isNull(uniqueKeyNodes) || uniqueKeyNodes.isEmpty()) {
                        continue;
                    }
                    StringBuilder newLineText = new StringBuilder();
                    // Tabs are widened to four spaces before slicing, so node columns must count a
                    // tab as four columns.
                    String currentLine = originalLines[lineIndex].replace("\t", "    ");

                    OriginalNode lastKeyNode = null;
                    for (OriginalNode node : uniqueKeyNodes) {
                        // 截取片段
                        int lastEndIndex = -1;
                        // End columns are inclusive: the next piece starts one past the previous
                        // node's end, and the initial -1 makes the first piece start at column 0.
                        // Example: in "a + bb" with nodes at 0..0 (key K1) and 4..5 (key K2) the
                        // pieces are "", K1, " + ", K2.
                        if (lastKeyNode != null) {
                            lastEndIndex = lastKeyNode.getEndColumnIndex();
                        }
                        lastKeyNode = node;
                        newLineText.append(currentLine, lastEndIndex + 1, node.getStartColumnIndex());
                        newLineText.append(node.getUniqueKey());
                    }

                    // Copies the text after the last node; if the node ends on the final character
                    // the range is empty. Finishing the example, end 5 and length 6 give the empty
                    // range 6..6, so the line becomes "K1 + K2".
                    if (lastKeyNode != null && lastKeyNode.getEndColumnIndex() != currentLine.length()) {
                        newLineText.append(currentLine, lastKeyNode.getEndColumnIndex() + 1, currentLine.length());
                    }
                    originalLines[lineIndex] = newLineText.toString();
                }
                // Rejoining with a bare newline turns any CRLF separators into LF.
                uniqueKeyCode = StringUtils.join(originalLines, NEWLINE);
            }
        }
        // Set on every path, so callers get a unique-key code even when no keys were recorded.
        formulaInfo.setUniqueKeyCode(uniqueKeyCode);
    }

    /**
     * 将唯一Key替换为显示名，显示时拼成显示字符串
     *
     * @param uniqueCodeToNameMap 唯一CodeKey与名字的映射
     * @return 唯一Key替换为名字后的显示字符串
     */
    public static String transfer(List<OriginalNode> nodes, Map<String, String> uniqueCodeToNameMap) {
        // Nodes are expected in line, then column, order; only node texts are emitted, and the
        // gaps between them are rebuilt as spaces.
        StringBuilder transferString = new StringBuilder();
        int lastNodeEndIndex = 0;
        int lastLineIndex = 0;
        for (OriginalNode node : nodes) {
            // A change of line index appends one newline and resets the column baseline, however
            // far apart the two line indexes are.
            if (lastLineIndex != node.getLineIndex()) {
                transferString.append(NEWLINE);
                lastLineIndex = node.getLineIndex();
                lastNodeEndIndex = 0;
            }
            // 先计算需要补充空格的个数
            int startColumnIndex = node.getStartColumnIndex();
            // Pads with start column minus previous end column spaces: a node starting at 6 after
            // one ending at 3 gets three spaces, and a zero or negative difference adds none. The
            // first node of a line is measured from column 0.
            for (int index = 0; index < (startColumnIndex - lastNodeEndIndex); index++) {
                transferString.append(' ');
            }

            String showValue = uniqueCodeToNameMap.get(node.getNodeText());
            // A missing or empty name falls back to the node's own text.
            if (HRStringUtils.isNotEmpty(showValue)) {
                transferString.append(showValue);
            } else {
                transferString.append(node.getNodeText());
            }
            lastNodeEndIndex = node.getEndColumnIndex();
        }
        return transferString.toString();
    }

    /**
     * 获取唯一Key到显示名的映射
     *
     * @param formulaDy     公式数据
     * @param functionItems 函数字段
     * @param dataGradeItems 数据分级字段
     * @param calItems      依赖字段
     * @return 唯一Key到显示名的映射
     */
    public static Map<String, String> getUniqueCodeToDisplayNameMap(DynamicObject formulaDy,
                                                                    Collection<? extends Item> functionItems,
                                                                    Collection<? extends Item> dataGradeItems,
                                                                    Collection<? extends Item> calItems) {
        Map<String, String> uniqueCodeDisplayNameMap = Maps.newHashMapWithExpectedSize(16);
        // A null formula object yields an empty, still mutable map.
        if (formulaDy == null) {
            return uniqueCodeDisplayNameMap;
        }

        // Comma-separated base data references; each one has its first and last characters
        // stripped and is split on dots, with part 0 taken as the owning cal item's unique code
        // and part 2 as the record id.
        String baseDataUniqueCodes = formulaDy.getString("dependentbasedata");

        Map<String, CalItem> uniqueCodeToCalItemMap = null;
        if (calItems != null) {
            // Only CalItem instances are indexed; two with the same unique code make
            // Collectors.toMap throw IllegalStateException.
            uniqueCodeToCalItemMap = calItems.stream().filter(calItem -> calItem instanceof CalItem)
                    .map(calItem -> (CalItem) calItem).collect(Collectors.toMap(Item::getUniqueCode, calItem -> calItem));
        }

        // Each put overwrites, so cal item names win over data grade and function names, and the
        // base data, enum and keyword entries added later win over all of them.
        putIntoUniqueCodeDisplayNameMap(uniqueCodeDisplayNameMap, functionItems);
        putIntoUniqueCodeDisplayNameMap(uniqueCodeDisplayNameMap, dataGradeItems);
        putIntoUniqueCodeDisplayNameMap(uniqueCodeDisplayNameMap, calItems);

        if (HRStringUtils.isNotEmpty(baseDataUniqueCodes)) {
            String[] baseDataUniqueCodeArray = baseDataUniqueCodes.split(",");
            Map<String, List<Object>> baseDataGroupMap = Maps.newHashMapWithExpectedSize(baseDataUniqueCodeArray.length);
            Table<String, String, String> baseDataUniqueCodeIdTable = HashBasedTable.create();
            // 按依赖字段分组收集基础资料ID
            for (String baseDataUniqueCode : baseDataUniqueCodeArray) {
                String[] splitValue = baseDataUniqueCode.substring(1, baseDataUniqueCode.length() - 1).split("\\.");
                // Each cal item code gets one id list, sized to the whole reference array;
                // computeIfPresent then appends this reference's id.
                baseDataGroupMap.putIfAbsent(splitValue[0], Lists.newArrayListWithExpectedSize(baseDataUniqueCodeArray.length));
                baseDataGroupMap.computeIfPresent(splitValue[0], (oldKey, list) -> {
                    try {
                        // 判断是否是数字
                        list.add(Long.parseLong(splitValue[2]));
                    } catch (Exception e) {
                        // Non-numeric ids stay strings, so one IN filter may mix Long and String
                        // values.
                        list.add(splitValue[2]);
                    }
                    return list;
                });
                // Keeps the full reference under (cal item code, id text) so query rows, keyed by
                // primary key text, can be mapped back to the code used in the formula.
                baseDataUniqueCodeIdTable.put(splitValue[0], splitValue[2], baseDataUniqueCode);
            }

            for (Map.Entry<String, List<Object>> entry : baseDataGroupMap.entrySet()) {
                String calItemUniqueCode = entry.getKey();
                // Without any cal items no base data can be resolved, so the whole loop stops.
                if (uniqueCodeToCalItemMap == null) {
                    break;
                }
                CalItem calItem = uniqueCodeToCalItemMap.get(calItemUniqueCode);
                if (calItem == null) {
                    // References whose cal item was not passed in get no display name.
                    continue;
                }
                BasedataEntityType dataEntityType =
                        (BasedataEntityType) EntityMetadataCache.getDataEntityType(calItem.getEntityNumber());
                String propertyFieldStr = calItem.getPropertyField();
                HRBaseServiceHelper helper = new HRBaseServiceHelper(calItem.getEntityNumber());
                ISimpleProperty primaryKey = dataEntityType.getPrimaryKey();
                QFilter idFilter = new QFilter(primaryKey.getName(), "in", entry.getValue());
                // One query per cal item loads the primary key and the item's property field for
                // all its referenced ids.
                DynamicObject[] baseDataArray = helper.queryOriginalArray(primaryKey.getName() + "," + propertyFieldStr,
                        new QFilter[]{idFilter});
                Map<String, String> row = baseDataUniqueCodeIdTable.row(calItemUniqueCode);
                for (DynamicObject baseData : baseDataArray) {
                    // Matching needs the primary key's string form to equal the id text from the
                    // reference; ids with no returned row get no entry.
                    String uniqueCode = row.get(baseData.getString(primaryKey.getName()));
                    SelectItem selectItem = SelectItem.getSelectItemByBaseData(calItem, baseData);
                    uniqueCodeDisplayNameMap.put(uniqueCode, selectItem.getShowKey());
                }
            }
        }
        String enumUniqueCodes = formulaDy.getString("dependentenum");
        if (HRStringUtils.isNotEmpty(enumUniqueCodes)) {
            String[] enumUniqueCodeArray = enumUniqueCodes.split(",");
            for (String enumUniqueCode : enumUniqueCodeArray) {
                // Enum references use part 0 as entity number, part 1 as property name and part 2
                // as the stored combo value; properties that are not combo fields are skipped.
                String[] splitValue = enumUniqueCode.substring(1, enumUniqueCode.length() - 1).split("\\.");
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(splitValue[0]);
                DynamicProperty property = dataEntityType.getProperty(splitValue[1]);
                if (property instanceof ComboProp) {
                    ComboProp comboProp = (ComboProp) property;
                    String itemByName = comboProp.getItemByName(splitValue[2]);
                    uniqueCodeDisplayNameMap.put(enumUniqueCode, SelectItem.getShowKey(itemByName));
                }
            }
        }
        // 追加 FormulaKeyEnum 中各关键字的别名
        uniqueCodeDisplayNameMap.putAll(FormulaKeyEnum.getCodeCacheMap().entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, keyEntry -> keyEntry.getValue().getAlias())));

        // Keyword aliases are merged last, so they override any earlier entry with the same code.
        return uniqueCodeDisplayNameMap;
    }

    /**
     * Maps each item's unique code to the key that FormulaUtils.getItemMapKey builds from its
     * category and name; a null map or null items do nothing, and repeated codes keep the last
     * item.
     */
    private static void putIntoUniqueCodeDisplayNameMap(Map<String, String> uniqueCodeDisplayNameMap, Collection<? extends Item> items) {
        if (uniqueCodeDisplayNameMap == null) {
            return;
        }
        if (items != null) {
            for (Item item : items) {
                uniqueCodeDisplayNameMap.put(item.getUniqueCode(), FormulaUtils.getItemMapKey(item.getItemCategory(),
                        item.getName()));
            }
        }
    }

}
