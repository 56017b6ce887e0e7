/*
 * Specialises the org-structure time-sequence attach service for administrative org structures:
 * the current entity is fixed to haos_adminstruct, the main field to adminorg and the base-info
 * history entity to haos_adminorghis. After save-and-effect it copies each org's parent from the
 * history rows into haos_adminorghr. Before updating new versions it finds descendant structure
 * versions in status 3 by long-number prefix and resets their adminorg and parent from a direct
 * SQL read. It then adds any descendants not already present to the incoming list and passes that
 * list to the parent's beforeAddNewBoDataHis.
 */
package kd.hr.hbp.business.history.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.history.util.HistoryEntityUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;

public class AdminOrgStructreTimeSeqAttachService extends OrgStructureTimeSeqAttachService {

    /**
     * Ignores the argument, so initHistoryProp always binds serviceHelper to haos_adminstruct,
     * whatever history entity number is passed.
     */
    @Override
    protected String getEntityNumber(String hisEntityNumber) {
        return "haos_adminstruct";
    }

    @Override
    protected String getMainEntityField() {
        return "adminorg";
    }

    @Override
    protected String getOrgBaseInfoHisEntitNumber() {
        return "haos_adminorghis";
    }

    @Override
    protected void afterSaveAndEffectBoDataHis(List<DynamicObject> hisDyList) {
        // The parent hook runs first and parents are synced afterwards; the data variant below
        // keeps the same order.
        super.afterSaveAndEffectBoDataHis(hisDyList);
        updateParentValue(hisDyList);
    }

    @Override
    protected void afterSaveAndEffectDataHis(List<DynamicObject> hisDyList) {
        super.afterSaveAndEffectDataHis(hisDyList);
        updateParentValue(hisDyList);
    }

    private void updateParentValue(List<DynamicObject> hisDyList) {
        // Maps each main-field org id to the id in getParentField; if two rows share an org id,
        // the later row's parent wins. Only haos_adminorghr rows whose id is in the list are
        // loaded, each takes its parent from the map, and all are saved in one update.
        List<Long> orgIdList = new ArrayList<>();
        Map<Long,Long> orgParentIdMap = new HashMap<>();
        hisDyList.forEach(hisDyn -> {
             Long orgId = HistoryEntityUtils.getDynamicObjectFieldId(hisDyn, getMainEntityField());
             Long parentId = HistoryEntityUtils.getDynamicObjectFieldId(hisDyn, getParentField());
             orgIdList.add(orgId);
             orgParentIdMap.put(orgId, parentId);
        });
        // 更新haos_adminorghr数据
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorghr");
        QFilter idFilter = new QFilter("id", "in", orgIdList);
        DynamicObject[] orgDys = serviceHelper.query("parent, id", new QFilter[] {idFilter});
        Arrays.stream(orgDys).forEach(orgDyn -> {
            // 更新行政组织上级部门
            Long orgId = orgDyn.getLong("id");
            orgDyn.set("parent", orgParentIdMap.get(orgId));
        });
        serviceHelper.updateDatas(orgDys);
    }

    @Override
    protected void beforeUpdateNewBoDataHis(List<DynamicObject> hisDyList) {
        // Both maps are keyed by the structure version id fvid and filled across all incoming
        // orgs; a later put overwrites an earlier one for the same fvid.
        Map<Long, Long> childIdParentIdMap = new HashMap<>(16);
        Map<Long, Long> childIdAdminIdMap = new HashMap<>(16);
        HashSet<Long> idSets = new HashSet<>();
        // 1,收集各组织下级结构版本的上级id与行政组织id
        for (DynamicObject orgDyn : hisDyList) {
            // 查询当前组织的层级结构长编码
            Long orgId = HistoryEntityUtils.getDynamicObjectFieldId(orgDyn, getMainEntityField());
            // orgId可能重复
            idSets.add(orgId);
            QFilter idFilter = new QFilter("adminorg", "=", orgId);
            QFilter statusFilter = new QFilter("datastatus", "in", new String[] {"1", "3"});
            // queryOne picks the org's version in status 1 or 3; an org with no such version
            // contributes no descendants.
            DynamicObject orgInfo =  hisServiceHelper.queryOne("structlongnumber", new QFilter[] {idFilter, statusFilter});
            if (ObjectUtils.isEmpty(orgInfo)) {
                continue;
            }
            // The bind value is the org's long number plus !%, so LIKE matches only strict
            // descendants; e.g. 01!02 matches 01!02!05 but neither 01!02 itself nor 01!020.
            StringBuilder sql = new StringBuilder(" select fvid,fadminorgid,fparentid from t_haos_adminstructhis where fdatastatus =3 and fstructlongnumber like ?");
            // 查询长编码以当前组织长编码开头的下级结构版本
            try (DataSet rs = HRDBUtil.queryDataSet(" hr_haos_adminstructhistimeseq " ,new DBRoute("haos"),sql.toString(),
                    new Object[] {orgInfo.getString("structlongnumber") + "!%"})) {
                rs.forEach(data ->{
                    childIdParentIdMap.put(data.getLong("fvid"), data.getLong("fparentid"));//将父id进行循环存储
                    childIdAdminIdMap.put(data.getLong("fvid"), data.getLong("fadminorgid"));
                });
            }
        }

        // 2,根据层级关系查询下级结构版本
        DynamicObject[] childOrgDynArrays = getChildOrgDynArrays(hisDyList);

        // 3,重新设置行政组织id和父id
        for (DynamicObject dyn : childOrgDynArrays) {
            // Values are looked up by the loaded row's id against the fvid keys; an id missing
            // from the maps sets adminorg and parent to null.
            Long hisId = dyn.getLong("id");
            dyn.set("adminorg", childIdAdminIdMap.get(hisId));
            dyn.set("parent", childIdParentIdMap.get(hisId));
        }

        // 4,将找到的子节点放到待处理的列表中
        for (DynamicObject dyn : childOrgDynArrays) {
            // hisDyList is changed in place, so the caller's list must be mutable; descendants
            // whose org is already in the input are not added twice.
            Long orgId = HistoryEntityUtils.getDynamicObjectFieldId(dyn, getMainEntityField());
            // 找出可能在hisList没出现的子版本多版本
            if (!idSets.contains(orgId)) {
                hisDyList.add(dyn);
            }
        }
        // The enlarged list, holding the inputs plus the new descendants, goes to the parent's
        // beforeAddNewBoDataHis.
        super.beforeAddNewBoDataHis(hisDyList);
    }

    private DynamicObject[] getChildOrgDynArrays(List<DynamicObject> hisDyList){
        // Returns the status 3 descendant versions of every input org, or an empty array when no
        // input org has a status 1 or 3 version.
        List<Long> orgIds = Arrays.stream(hisDyList.toArray(new DynamicObject[0]))
                .map(hisDyn -> HistoryEntityUtils.getDynamicObjectFieldId(hisDyn, getMainEntityField()))
                .collect(Collectors.toList());
        QFilter idFilter = new QFilter("adminorg", "in", orgIds);
        QFilter statusFilter = new QFilter("datastatus", "in", new String[] {"1", "3"});
        DynamicObject[]  orgInfos =  hisServiceHelper.query("structlongnumber,adminorg", new QFilter[] {idFilter, statusFilter});

        if (ObjectUtils.isEmpty(orgInfos)) {
            return new DynamicObject[0];
        }

        QFilter structFieldFilter = null;
        // Each org version adds one LIKE prefix clause joined by OR, so the filter matches
        // descendants of any of them; the first clause seeds the filter.
        for (DynamicObject orgInfo : orgInfos) {
            if (structFieldFilter == null) {
                structFieldFilter = new QFilter("structlongnumber", "like", orgInfo.getString("structlongnumber").concat("!").concat("%"));
            }else {
                structFieldFilter.or(new QFilter("structlongnumber", "like", orgInfo.getString("structlongnumber").concat("!").concat("%")));
            }
        }

        // The OR-ed prefix filter and status 3 are applied together, and full objects are loaded.
        return hisServiceHelper.loadDynamicObjectArray(new QFilter[]{structFieldFilter, new QFilter("datastatus", "=", "3")});
    }

}
