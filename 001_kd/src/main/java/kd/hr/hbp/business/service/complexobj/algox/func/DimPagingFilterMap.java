package kd.hr.hbp.business.service.complexobj.algox.func;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.RowMeta;
import kd.bos.algox.FilterFunction;
import kd.bos.algox.RowX;

/**
 * @Description 维度分页过滤器
 */
public class DimPagingFilterMap extends FilterFunction {
    /**
     * The filter keeps state across calls. It assumes one instance sees the rows in a stable
     * order, within a single partition.
     */
    private static final long serialVersionUID = -3913370062508870409L;

    private final int start;

    private final int limit;

    private final List<String> dimTopList;
    private final List<String> dimFieldAliases;
    private final Map<String, Integer> fieldIndexMap;

    private Set<String> dimSet;

    public DimPagingFilterMap(int start, int limit, List<String> dimFieldAliases, RowMeta sourceRowMeta) {
        this.start = start;
        this.limit = limit;
        this.dimFieldAliases = dimFieldAliases;
        // Only the first start + limit distinct keys are ever remembered.
        this.dimTopList = Lists.newArrayListWithExpectedSize(start + limit);
        this.fieldIndexMap = Maps.newHashMapWithExpectedSize(dimFieldAliases.size());
        for (String dimFieldAlias : this.dimFieldAliases) {
            int index = sourceRowMeta.getFieldIndex(dimFieldAlias);
            this.fieldIndexMap.put(dimFieldAlias, index);
        }
    }

    @Override
    public boolean test(RowX rowX) {
        // Each key joins the dimension values with a trailing "|", for example "a|b|". Note that a
        // null value and the string "null" produce the same key.
        StringBuilder dimBuilder = new StringBuilder();
        for (String dimFieldAlias : this.dimFieldAliases) {
            Integer fieldIndex = this.fieldIndexMap.get(dimFieldAlias);
            dimBuilder.append(rowX.getString(fieldIndex)).append("|");
        }
        String key = dimBuilder.toString();
        // contains is a linear scan, so the cost per row grows up to start + limit.
        if (this.dimTopList.size() < this.start + this.limit) {
            if (!this.dimTopList.contains(key)) {
                this.dimTopList.add(key);
            }
        } else {
            if (this.dimSet == null) {
                // This is frozen once the list is full, and it holds the keys at positions start
                // through start + limit - 1.
                this.dimSet = this.dimTopList.stream().skip(start).limit(limit).collect(Collectors.toSet());
            }
        }

        if (this.dimSet == null) {
            // Until the list fills up, a row passes if its key's position falls in the page
            // window. For example, with start 10 and limit 5, the 11th to 15th distinct keys pass.
            // Later rows that repeat an earlier key are judged by where that key sits.
            int keyIndex = this.dimTopList.indexOf(key);
            return keyIndex >= this.start && keyIndex < this.start + this.limit;
        }

        return this.dimSet.contains(key);
    }
}
