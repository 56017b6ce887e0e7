/*
 * Operation plugin for a time-tree template entity. It narrows the fields loaded for the operation
 * and registers a template validator. It also holds a routine that rewrites the long numbers and
 * full names of a node's descendants when that node moves under a different parent. That routine
 * loads the descendants from the database by long-number prefix, rebuilds their paths from the new
 * parent downward level by level, and saves them back in one batch.
 */
package kd.hr.hbp.opplugin.web.hismodel.tree;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.HisFieldNameConstants;
import kd.hr.hbp.common.constants.newhismodel.HisLineTimeTplConstants;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hbp.opplugin.web.hismodel.validator.HisLineTimeTreeTplValidator;

/**
 *  描述：时间树模板操作插件
 *
 */
public class HisLineTimeTreeTplOp extends HRDataBaseOp implements HisFieldNameConstants, HisLineTimeTplConstants {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        // Starts from an empty key list so that only the names gathered below are loaded; the
        // field count is used only as a capacity hint.
        args.getFieldKeys().clear();
        final List<String> fieldsNameList = Lists.newArrayListWithExpectedSize(billEntityType.getFields().size());
        final DataEntityPropertyCollection collection = billEntityType.getProperties();
        collection.forEach(entityProperty -> {
            final String propertyName = entityProperty.getName();
            // Skips the property named "multilanguagetext" and every property whose name ends in
            // "_id", so "parent" is kept while "parent_id" is dropped.
            if(!HRStringUtils.equals(propertyName, "multilanguagetext") && !propertyName.endsWith("_id")){
                fieldsNameList.add(propertyName);
            }
        });
        args.getFieldKeys().addAll(fieldsNameList);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        // Keeps the validators the base operation adds, then appends the template-specific one.
        super.onAddValidators(args);
        args.addValidator(new HisLineTimeTreeTplValidator());
    }

    /**
     * 时间树模板变更父级
     * @param longNumberDLM 长编码分隔符
     * @param thisParent 当前父级
     * @param old 当前节点的原数据
     * @param current 当前节点
     */
    private void processChangeParent(String longNumberDLM, DynamicObject thisParent, DynamicObject old, DynamicObject current) {
        final Object thisId = current.get("id");
        // 选的父级就是自身，无变动，不需要处理；
        if (thisParent != null && thisParent.getPkValue().equals(thisId)) {
            return;
        }

        // The move counts as a change unless the old and new parents are both null or share the
        // same primary key; an unchanged parent ends the method with nothing loaded or saved.
        boolean isChange = true;
        if(thisParent == null && old.getDynamicObject("parent") == null){
            isChange = false;
        }
        if(thisParent != null && old.getDynamicObject("parent") != null && thisParent.getPkValue().equals(old.getDynamicObject("parent").getPkValue())){
            isChange = false;
        }

        if(!isChange){
            return;
        }
        // 从数据库查询其下级
        final String selectfield = "number,level,longnumber,parent,fullname,name";
        final String pLongNumber = old.getString("longnumber");

        // Matches every row whose long number starts with the node's old long number plus the
        // separator, which is all of its descendants; with "." and old long number "A.B" it finds
        // "A.B.C" and "A.B.C.D" but not "A.BX". The node itself is excluded by id.
        final QFilter longFilter = new QFilter("longnumber", "like", pLongNumber + longNumberDLM + "%").and(new QFilter("id", "!=", thisId));
        // Ascending level puts each parent before its children, so when a child is rewritten its
        // parent's path in the maps is already updated.
        final DynamicObject[] dys = BusinessDataServiceHelper.load(this.billEntityType.getName(), selectfield, new QFilter[]{longFilter}, "level asc");
        final Map<Object, String> mapLongNumber = Maps.newHashMapWithExpectedSize(16);
        final Map<Object, String> mapFulName = Maps.newHashMapWithExpectedSize(16);
        // 节点无子节点了，不需要处理；
        if (dys == null || dys.length == 0) {
            return;
        } else {
            // 返回结果的第一个节点没有父级时，不需要处理
            if (dys[0].getDynamicObject("parent") == null) {
                return;
            } else {

                // 当前节点 是返回结果的顶级节点
                if (thisId.equals(dys[0].getDynamicObject("parent").get("id"))) {
                    // 选中的父级是当前节点的下级时，不需要处理；
                    for (DynamicObject dynamicObject : dys) {
                        // Placing the node under one of its own descendants would form a cycle, so
                        // such a move returns before anything is changed or saved.
                        if (thisParent != null && thisParent.getPkValue().equals(dynamicObject.getPkValue())) {
                            return;
                        }
                        // The maps start with the stored paths, keyed by id, and are overwritten
                        // as rows are recomputed.
                        mapLongNumber.put(dynamicObject.get("id"), dynamicObject.getString("longnumber"));
                        mapFulName.put(dynamicObject.get("id"), dynamicObject.getString("fullname"));
                    }

                    // 业务处理
                    for (DynamicObject dynamicObject : dys) {
                        final DynamicObject tempDyn = (DynamicObject) dynamicObject.get("parent");
                        final String longNumber;
                        final String fullName;
                        // 父节点的longnumber map存在
                        if (tempDyn != null && mapLongNumber.get(tempDyn.get("id")) != null) {
                            longNumber = mapLongNumber.get(tempDyn.get("id")) + longNumberDLM + dynamicObject.getString("number");
                            fullName = mapFulName.get(tempDyn.get("id")) + longNumberDLM + dynamicObject.getString("name");
                        } else if (thisParent != null) {
                            longNumber = thisParent.getString("longnumber") + longNumberDLM + current.getString("number") + longNumberDLM + dynamicObject.getString("number");
                            fullName = thisParent.getString("fullname") + longNumberDLM + current.getString("name") + longNumberDLM + dynamicObject.getString("name");
                        } else {
                            longNumber = current.getString("number") + longNumberDLM + dynamicObject.getString("number");
                            fullName = current.getString("name") + longNumberDLM + dynamicObject.getString("name");
                        }
                        // Only rows whose path actually differs are modified and re-mapped;
                        // unchanged rows keep their stored values in the maps, which equal the
                        // recomputed ones.
                        if (!longNumber.equals(dynamicObject.getString("longnumber")) || !fullName.equals(dynamicObject.getString("fullname"))) {
                            dynamicObject.set("longnumber", longNumber);
                            dynamicObject.set("fullname", fullName);
                            mapLongNumber.put(dynamicObject.get("id"), longNumber);
                            mapFulName.put(dynamicObject.get("id"), fullName);
                        }
                    }
                }
            }
        }
        // 保存
        HRBaseServiceHelper helper = new HRBaseServiceHelper(this.billEntityType.getName());
        helper.save(dys);
    }
}
