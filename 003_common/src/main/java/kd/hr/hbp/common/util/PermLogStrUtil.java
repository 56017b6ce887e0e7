/*
 * Formats permission-related id lists and maps of such lists for logging, printing a size header
 * and at most the first 50 ids of each list.
 */
package kd.hr.hbp.common.util;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.orm.util.CollectionUtils;

/**
 * 拼装日志，记录大量数据时会比较占用性能尽量上生产时只在err级别使用
 */
public class PermLogStrUtil {

	/**
	 * 最大打印数量
	 */
	private static int maxPrintSize = 50;

    /**
     * Null or empty lists print "[(size:0)]"; otherwise each id is followed by ", " and "..."
     * marks truncation, e.g. [1,2] gives "[(size:2),1, 2, ]".
     */
    public static String list2Str(List<Long> hasPermOrgs) {
        if (kd.bos.orm.util.CollectionUtils.isEmpty(hasPermOrgs)) {
            return "[(size:0)]";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("[(size:").append(hasPermOrgs.size()).append("),");
        Iterator<Long> iter = hasPermOrgs.iterator();
        int idx = 0;
        while (iter.hasNext() && idx < maxPrintSize) {
            idx += 1;
            Long value = iter.next();
            sb.append(value.toString()).append(", ");
        }
        if (maxPrintSize < hasPermOrgs.size()) {
            sb.append("...]");
        } else {
            sb.append("]");
        }
        return sb.toString();
    }

    /**
     * Entries are appended back to back with no separator, e.g. "{10=[(size:1),5, ]20=[(size:1),6,
     * ]}"; null or empty maps give "{}".
     */
    public static String map2Str(Map<Long, List<Long>> hasPermOrgTeamMap){
        if (CollectionUtils.isEmpty(hasPermOrgTeamMap)) {
            return "{}";
        }
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<Long, List<Long>> entry : hasPermOrgTeamMap.entrySet()) {
            sb.append(entry.getKey()).append("=").append(list2Str(entry.getValue()));
        }
        sb.append("}");

        return sb.toString();
    }

}
