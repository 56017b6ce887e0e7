/*
 * Looks up an entity's inheritance chain in the form metadata: it reads the entity's
 * comma-separated inheritpath by number, then resolves those ids back to entity numbers. A lazily
 * built singleton is reachable through getInstance.
 */
package kd.hr.hbp.business.application.impl.common;

import com.google.common.collect.Lists;
import com.kingdee.bos.ctrl.common.util.StringUtil;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.application.common.IHrEntityCommonService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Hr实体的通用方法类
 */
public class HrEntityCommonService implements IHrEntityCommonService {

    private static volatile HrEntityCommonService hrEntityCommonService = null;

    public static HrEntityCommonService getInstance() {
        if (hrEntityCommonService == null) {
            synchronized (HrEntityCommonService.class) {
                if (hrEntityCommonService == null) {
                    hrEntityCommonService = new HrEntityCommonService();
                }
            }
        }
        return hrEntityCommonService;
    }

    /**
     * 递归获取数据到最顶级的实体
     *
     * @param entryEntity 当前实体名称标识
     * @return 实体名称标识集合
     */
    @Override
    public List<String> getParentEntity(String entryEntity) {
        // Both queries run against the bos_formmeta form metadata.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("bos_formmeta");
        QFilter entityFilter = new QFilter("number", "=", entryEntity);
        DynamicObject dynamicObject = helper.queryOriginalOne("inheritpath", new QFilter[]{entityFilter});
        String inheritPath = dynamicObject.getString("inheritpath");
        // The returned list is empty; 16 is only its initial capacity.
        if (StringUtil.isEmptyString(inheritPath)) {
            // 没有继承 返回长度16即可
            return Lists.newArrayListWithExpectedSize(16);
        }
        // The path holds ids, so a path with two comma-separated ids yields a two-element list for
        // the id filter.
        List<String> inheritpathList = Arrays.stream(inheritPath.split(",")).collect(Collectors.toList());
        QFilter qFilter = new QFilter("id", "in", inheritpathList);
        // Only the number field is fetched, so each result row maps to one entity number.
        DynamicObject[] dys = helper.queryOriginalArray("number", new QFilter[]{qFilter});
        return Arrays.stream(dys).map(dy -> dy.getString("number")).collect(Collectors.toList());
    }
}
