/*
 * Assigns short SQL aliases to a set of table names. genTableAlias sorts the names and pairs each
 * name ending in "_L" or "_l" with its main table when that table is in the set. Each remaining
 * table gets an alias from genAlias in sorted order, and each paired table gets its main table's
 * alias followed by "L". genAlias hands out single letters first and letter-digit pairs after
 * them.
 */
package kd.hr.hbp.common.util;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

public class TableAliasUtil {

    /**
     * Marks a multilingual table; the lower-case form is matched as well.
     */
    public static final String MULI_LANG_TABLE_SUFFIX = "_L";

    /**
     * Appended to a main table's alias to form its multilingual table's alias. Single-letter
     * aliases skip "L" and longer ones end in a digit, so "AL" or "A1L" never equals a generated
     * alias.
     */
    public static final String MULI_LANG_TABLE_ALIAS = "L";

    /**
     * 可用的单字母别名（L留给多语言表）
     */
    private static final String[] ALIAS_LIB = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "M", "N",
            "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};

    /**
     * 25 single letters plus 25 letter-digit pairs for each digit from 1 to 9 give 250 names, so
     * every slot up to this limit is filled.
     */
    private static final int MAX_VALUE = 225;

    /**
     * 生成多语言
     *
     * @param mainTableAlias 主表别名
     * @return {@link String}
     */
    public static String genMuliLangAlias(String mainTableAlias) {
        return mainTableAlias + MULI_LANG_TABLE_ALIAS;
    }

    /**
     * 生成不同表的Alias
     *
     * @param tableSet 表
     * @return {@link Map}
     */
    public static Map<String, String> genTableAlias(Set<String> tableSet) {
        // Natural ordering makes the assignment repeatable: the same set always maps each table to
        // the same alias.
        TreeSet<String> mainTableSet = new TreeSet<>(Comparator.naturalOrder());
        mainTableSet.addAll(tableSet);

        Set<String> muliLangTableSet = mainTableSet.stream()
                .filter(tb -> tb.endsWith(MULI_LANG_TABLE_SUFFIX) || tb.endsWith(MULI_LANG_TABLE_SUFFIX.toLowerCase(Locale.ROOT)))
                .collect(Collectors.toSet());

        // 后置多语言数据的获取 SQL:由外层主表的别名 + L
        Iterator<String> iterator = muliLangTableSet.iterator();
        while (iterator.hasNext()) {
            String mulLangTable = iterator.next();
            // Strips the two-character suffix to get the main table name, so "T_X_L" becomes
            // "T_X".
            String mainTable = mulLangTable.substring(0, mulLangTable.length() - 2);
            // A multilingual table whose main table is present takes no alias of its own.
            // Otherwise it is dropped from the pairing set and keeps its place among the main
            // tables. For {"T_A", "T_A_L", "T_B_L"} the main tables "T_A" and "T_B_L" get "A" and
            // "B", and "T_A_L" becomes "AL".
            if (mainTableSet.contains(mainTable)) {
                // 去除多语言数据的表名，继承主表
                mainTableSet.remove(mulLangTable);
            } else {
                iterator.remove();
            }
        }

        Map<String, String> tableAlias = Maps.newHashMapWithExpectedSize(16);
        String[] alias = genAlias(mainTableSet.size());
        int index = 0;
        for (String table : mainTableSet) {
            tableAlias.put(table, alias[index++]);
        }
        // Every table left in the pairing set has its main table in the alias map, so the lookup
        // below finds an alias.
        for (String muliLangTable : muliLangTableSet) {
            // 表名称
            String mainTable = muliLangTable.substring(0, muliLangTable.length() - 2);
            // 表别名
            String muliLangTableAlias = genMuliLangAlias(tableAlias.get(mainTable));
            tableAlias.put(muliLangTable, muliLangTableAlias);
        }
        return tableAlias;
    }

    /**
     * 生成新的别名
     *
     * @param number 表数量
     * @return {@link String[]}
     */
    public static String[] genAlias(int number) {
        // Above 225 tables no aliases are produced and an empty array is returned.
        if (number > MAX_VALUE) {
            return new String[0];
        }
        int sigAliasLen = ALIAS_LIB.length;
        // copyOf yields the first number letters; for more than 25 it pads with nulls, which the
        // loop below fills.
        String[] retAliasArr = Arrays.copyOf(ALIAS_LIB, number);
        if (number <= sigAliasLen) {
            // 单字母别名已足够
            return retAliasArr;
        }
        int index = sigAliasLen;
        // Continues with letter-digit pairs, one digit at a time: for 27 the result ends with "Z",
        // "A1", "B1". Once the array is full the inner loop breaks at once, so the remaining outer
        // rounds add nothing.
        for (int i = 1; i < 10; i++) {
            String suffix = String.valueOf(i);
            for (String str : ALIAS_LIB) {
                if (index == number) {
                    break;
                }
                String alias = str + suffix;
                retAliasArr[index++] = alias;
            }
        }
        return retAliasArr;
    }

    /**
     * 计算别名库需要使用的轮数
     *
     * @param number 表数量
     * @return {@link int}
     */
    private static int calRepeatTime(int number) {
        int sigAliasLen = ALIAS_LIB.length;
        return number / sigAliasLen + (number % sigAliasLen > 0 ? 0 : -1) + 1;
    }


}
