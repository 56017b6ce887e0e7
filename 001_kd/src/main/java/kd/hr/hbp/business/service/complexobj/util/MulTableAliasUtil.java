/*
 * Assigns short SQL table aliases for a multi-table query. genTableAlias sorts entities and their
 * tables by name and sets aside each multi-language table whose main table is also present. It
 * then hands out aliases from genAlias in that order, with one counter shared by all entities.
 * Finally, each set-aside table is named after its main table's alias plus L, so the same input
 * always gives the same aliases.
 */
package kd.hr.hbp.business.service.complexobj.util;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * 多表查询表别名工具类
 *
 */
public class MulTableAliasUtil {

    // 多语言表后缀
    public static final String MULI_LANG_TABLE_SUFFIX = "_L";
    // 多语言表别名
    public static final String MULI_LANG_TABLE_ALIAS = "L";


    // 单字母别名库，不含多语言表别名使用的L
    private static final String[] ALIAS_LIB =
        {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W",
            "X", "Y", "Z"};

    /**
     * Upper bound on how many aliases genAlias will build; above it an empty array is returned.
     */
    private static final int MAX_VALUE = 225;

    /**
     * 生成多语言表别名
     * MuliLang table alias after main table
     */
    public static String genMuliLangAlias(String mainTableAlias) {
        return mainTableAlias + MULI_LANG_TABLE_ALIAS;
    }

    /**
     * 生成表别名
     *
     * @param aliasTableSet <k-实体编号, v-实体对应的表名称>
     * @return  Map<String, Map < String, String>>
     */
    public static Map<String, Map<String, String>> genTableAlias(Map<String, Set<String>> aliasTableSet) {
        Map<String, Map<String, String>> resultMap = new HashMap<>(aliasTableSet.size());
        // 根据表名称进行排序
        TreeMap<String, TreeSet<String>> sortTableMap = new TreeMap<String, TreeSet<String>>(Comparator.naturalOrder());
        for (Map.Entry<String, Set<String>> entry : aliasTableSet.entrySet()) {
            TreeSet<String> treeSet = new TreeSet<>(Comparator.naturalOrder());
            treeSet.addAll(entry.getValue());
            sortTableMap.put(entry.getKey(), treeSet);
        }
        // 抽取多语言表后面处理
        Map<String, Set<String>> mulTbMap = new HashMap<>();
        for (Map.Entry<String, TreeSet<String>> entry : sortTableMap.entrySet()) {
            TreeSet<String> tbSet = entry.getValue();
            Set<String> muliLangTableSet = new HashSet<>();
            // 需要手动移除元素
            Iterator<String> iterator = tbSet.iterator();
            // Removal goes through the iterator because removing from the TreeSet while looping
            // over it would throw ConcurrentModificationException.
            while (iterator.hasNext()) {
                String tb = iterator.next();
                // The main table name is the name minus its two-character suffix. The table is set
                // aside only when that exact name is also in the set; otherwise it keeps a letter
                // of its own. Example: {t_a, t_a_l, t_b} gives t_a A, t_b B and t_a_l AL.
                if (tb.endsWith(MULI_LANG_TABLE_SUFFIX) || tb.endsWith(MULI_LANG_TABLE_SUFFIX.toLowerCase(Locale.ROOT))) {
                    // 是否是多语言表。 如果有主表则放后面。
                    String mainTable = tb.substring(0, tb.length() - 2);
                    // 主表和多语言表都同时存在需要组织 多语言表为主表+"L"的别名
                    if (tbSet.contains(mainTable)) {
                        muliLangTableSet.add(tb);
                        iterator.remove();
                    }
                }
            }

            if (!muliLangTableSet.isEmpty()) {
                mulTbMap.put(entry.getKey(), muliLangTableSet);
            }
        }

        int totalTb = 0;
        // 统计表名数量
        for (Set<String> value : sortTableMap.values()) {
            totalTb += value.size();
        }
        // Counted after the set-aside tables are removed, so only tables that need a generated
        // alias are counted.
        String[] alias = genAlias(totalTb);
        int index = 0;
        // 按照排序后的表名称分配别名
        for (Map.Entry<String, TreeSet<String>> entry : sortTableMap.entrySet()) {
            Map<String, String> tableAlias = Maps.newHashMapWithExpectedSize(16);
            for (String tb : entry.getValue()) {
                tableAlias.put(tb, alias[index++]);
            }
            resultMap.put(entry.getKey(), tableAlias);
        }
        // 多语言表别名处理
        for (Map.Entry<String, Set<String>> entry : mulTbMap.entrySet()) {
            Map<String, String> map = resultMap.get(entry.getKey());
            for (String mulTb : entry.getValue()) {
                // 是否是多语言表。 如果有主表则放后面。
                String mainTable = mulTb.substring(0, mulTb.length() - 2);
                String mainTbAlias = map.get(mainTable);
                String mulTbAlias = genMuliLangAlias(mainTbAlias);
                map.put(mulTb, mulTbAlias);
            }
        }
        return resultMap;
    }

    /**
     * 生成别名
     *
     * @param number 数量
     * @return String[]
     */
    public static String[] genAlias(int number) {
        // 最大支持225个
        if (number > MAX_VALUE) {
            return new String[0];
        }

        int sigAliasLen = ALIAS_LIB.length;
        // 生成结果
        String[] retAliasArr = Arrays.copyOf(ALIAS_LIB, number);
        if (number <= sigAliasLen) {
            return retAliasArr;
        }

        // Past 25, the remaining slots get letter-digit pairs in rounds of digits 1 to 9, e.g. 27
        // gives the 25 letters then A1 and B1. The break leaves only the inner loop, so later
        // rounds add nothing once the array is full.
        int index = sigAliasLen;
        // 需要一轮次没有后面对应的数字
        for (int i = 1; i < 10; i++) {
            String suffix = String.valueOf(i);
            for (String str : ALIAS_LIB) {
                if (index == number) {
                    // 构建完成
                    break;
                }
                String alias = str + suffix;
                retAliasArr[index++] = alias;
            }
        }

        return retAliasArr;
    }

    /**
     * 计算重复次数
     *
     * @param number 需要字符串长度【小于最大值】
     */
    private static int calRepeatTime(int number) {
        int sigAliasLen = ALIAS_LIB.length;
        // 需要多少个重复字符串
        int repeatTime = number / sigAliasLen + (number % sigAliasLen > 0 ? 0 : -1) + 1;
        return repeatTime;
    }

}
