/*
 * Builds and stores revise log records. generateReviseLogDynList turns a nested map into unsaved
 * log DynamicObjects with fresh ids. saveReviseLogDyn then saves them and points the latest stored
 * log of each revised object at the new log's before id. The two lookup methods only forward to
 * IHRPIReviseLogService through DispatchServiceHelper. The expected order is build, then save;
 * nothing is stored until saveReviseLogDyn runs.
 */
package kd.hr.hbp.business.openservicehelper.hrpi;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class HRPIReviseLogServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(HRPIReviseLogServiceHelper.class);

    /**
     * 根据变更日志IDList和变更日志实体编号，查询出前端摘要界面需要的数据
     * 例：String s = HRPIReviseLogServiceHelper.queryAbstractByIdList("hspm_delassignlog", Arrays.asList(1613378937497932288L, 1613378937506320896L));
     *
     * @param reviseLogEntityNum 变更日志实体编号
     * @param reviseLogIdList 变更日志ID List
     * @return 变更日志摘要 Map
     */
    public static Map<Long, String> queryAbstractByIdList(String reviseLogEntityNum, List<Long> reviseLogIdList) {
        // Sends the log entity number and the id list in that order, and the reply is cast to a
        // map from log id to summary text.
        return (Map<Long, String>)DispatchServiceHelper.invokeBizService("hrmp", "hrpi",
                "IHRPIReviseLogService", "queryAbstractByIdList", new Object[]{reviseLogEntityNum, reviseLogIdList});
    }

    /**
     * 通过变更日志实体和变更日志ID等基础信息，查询出变更日志明细的DynamicObject，用于前端摘要转明细，或者其它
     * 返回的DynamicObject中婉转存在了源对象的 person employee depemp empposorgrel等
     *
     * @param logEntityName 变更日志实体
     * @param reviseLogId 变更日志ID
     * @return 变更日志明细 DynamicObject
     */
    public static DynamicObject generateLogDetailDyn(String logEntityName, Long reviseLogId) {
        // The remote method name is generateLogDetailDynByEntityAndLogId, not this Java method's
        // name, so the two must be matched by this string.
        return (DynamicObject)DispatchServiceHelper.invokeBizService("hrmp", "hrpi",
                "IHRPIReviseLogService", "generateLogDetailDynByEntityAndLogId", new Object[]{logEntityName, reviseLogId});
    }

    /**
     * 通过提供的数据自动组装成变更日志的DynamicObject列表
     *
     * @param logEntityNumber 变更日志实体编号
     * @param dataMap 提供的数据，如下：
     *                dataMap={
     *                         "entityNumber":"hspm_delassignlog"
     *                         "reviseBoList":[
     *                                         {"person":1613378935076482048, "employee":1613378935076482049, "depemp":1613378939589070848, "empPosOrgRel":1613378935045124096, "reviseBo":1613378939589070849,
     *                                          "reviseLogList":[
     *                                                           {"reviseBefore":1613378935110037504, "reviseAfter":1613378935072288256, "reviseType":"A"}
     *                                                          ]
     *                                         }
     *                                        ]
     *                        }
     *
     * @return 变更日志 DynamicObject List
     */
    public static List<DynamicObject> generateReviseLogDynList(String logEntityNumber, Map<String, Object> dataMap) {
        // entityNumber is the number of the revised entity and is stored in revisenumber.
        // logEntityNumber names the log entity the rows are built for.
        String entityNumber = (String)dataMap.get("entityNumber");
        List<Map<String, Object>> reviseBoList = (List<Map<String, Object>>)dataMap.get("reviseBoList");
        HRBaseServiceHelper logEntityNumberHelper = new HRBaseServiceHelper(logEntityNumber);
        // reviseBoList must not be null; its size presizes the result, which gets one row per
        // entry.
        List<DynamicObject> dynList = Lists.newArrayListWithExpectedSize(reviseBoList.size());

        for (Map<String, Object> reviseBoMap : reviseBoList) {
            // Each id value must already be a Long, because an Integer in the map throws
            // ClassCastException at these casts.
            Long personId = (Long)reviseBoMap.get("person");
            Long employeeId = (Long)reviseBoMap.get("employee");
            Long depEmpId = (Long)reviseBoMap.get("depemp");
            // A key absent from the map, such as cmpemp or reviseDate (both absent from the
            // example), yields null, and that field is set to null.
            Long cmpEmpId = (Long)reviseBoMap.get("cmpemp");
            Long empPosOrgRelId = (Long)reviseBoMap.get("empPosOrgRel");
            Long reviseBoId = (Long)reviseBoMap.get("reviseBo");
            List<Map<String, Object>> reviseLogList = (List<Map<String, Object>>)reviseBoMap.get("reviseLogList");
            // Only the first entry of reviseLogList is used: an empty list throws
            // IndexOutOfBoundsException, and any later entries are ignored.
            Map<String, Object> reviseLogMap = reviseLogList.get(0);
            Long reviseBeforeId = (Long)reviseLogMap.get("reviseBefore");
            Date reviseDate = (Date)reviseLogMap.get("reviseDate");
            Long reviseAfterId = (Long)reviseLogMap.get("reviseAfter");
            String reviseType = (String)reviseLogMap.get("reviseType");
            LOGGER.info("person={},employee={},depemp={},empposorgrel={},revisenumber={},reviseBoId={},reviseBeforeId={},reviseAfterId={}",
                    personId, employeeId, depEmpId, empPosOrgRelId, entityNumber, reviseBoId, reviseBeforeId, reviseAfterId);
            DynamicObject logEntityDyn = logEntityNumberHelper.generateEmptyDynamicObject();
            // Each row gets a fresh id from the ORM for the log entity; saving is left to
            // saveReviseLogDyn.
            long id = ORM.create().genLongId(logEntityNumber);
            logEntityDyn.set("id", id);
            logEntityDyn.set("revisetype", reviseType);
            logEntityDyn.set("revisedate", reviseDate);
            logEntityDyn.set("revisenumber", entityNumber);
            logEntityDyn.set("revisebo", reviseBoId);
            logEntityDyn.set("revisebefore", reviseBeforeId);
            logEntityDyn.set("reviseafter", reviseAfterId);
            logEntityDyn.set("person", personId);
            logEntityDyn.set("employee", employeeId);
            logEntityDyn.set("depemp", depEmpId);
            logEntityDyn.set("cmpemp", cmpEmpId);
            logEntityDyn.set("empposorgrel", empPosOrgRelId);
            dynList.add(logEntityDyn);
        }

        return dynList;
    }

    /**
     * 保存日志DynamicObject，这里会根据日志中的数据来反向刷新前置日志
     *
     * @param logEntityDynList 日志 DynamicObject集合
     */
    public static void saveReviseLogDyn(List<DynamicObject> logEntityDynList) {

        // An empty list returns at once, before the first element is read for the entity name.
        if (logEntityDynList.size() == 0) {
            return;
        }

        // Each new log adds itself plus at most one stored predecessor, hence twice the input
        // size.
        List<DynamicObject> toBeSaveDynList = Lists.newArrayListWithExpectedSize(logEntityDynList.size() * 2);
        Set<Long> reviseBoIdSet =
                logEntityDynList.stream().map(dyn -> dyn.getLong("revisebo")).collect(Collectors.toSet());
        // The entity name is taken from the first element, so all logs in the list are treated as
        // that one entity.
        String entityName = logEntityDynList.get(0).getDynamicObjectType().getName();
        QFilter reviseBoIdFilter = new QFilter("revisebo", "in", reviseBoIdSet);
        HRBaseServiceHelper commonServiceHelper = new HRBaseServiceHelper(entityName);
        // Stored logs for the same revisebo ids are loaded before anything is saved, so the new
        // logs of this call are not among them.
        DynamicObject[] logEntityDynArrFromDB =
                commonServiceHelper.loadDynamicObjectArray(new QFilter[]{reviseBoIdFilter});
        HRBaseServiceHelper logEntityHelper = new HRBaseServiceHelper(entityName);
        Map<Long, List<DynamicObject>> reviseBoIdVsLogDynArrList =
                Arrays.stream(logEntityDynArrFromDB).collect(Collectors.groupingBy(dyn -> dyn.getLong("revisebo")));

        for (DynamicObject logEntityDyn : logEntityDynList) {
            toBeSaveDynList.add(logEntityDyn);
            long reviseBoId = logEntityDyn.getLong("revisebo");
            List<DynamicObject> logEntityDynListFroBo = reviseBoIdVsLogDynArrList.get(reviseBoId);

            if (CollectionUtils.isEmpty(logEntityDynListFroBo)) {
                LOGGER.info("saveReviseLogDyn continue;");
                continue;
            }

            // Sorting by revisedate ascending puts the latest stored log last. A stored row with a
            // null revisedate makes the comparator throw NullPointerException.
            Collections.sort(logEntityDynListFroBo, Comparator.comparing(o -> o.getDate("revisedate")));
            DynamicObject lastDyn = logEntityDynListFroBo.get(logEntityDynListFroBo.size() - 1);
            // Example: stored logs A and B exist for revisebo 7, with B dated later, and a new log
            // has revisebefore 42. B.reviseafter becomes 42, and both the new log and B are saved.
            // If two new logs share a revisebo, B is set once for each, the later one in list
            // order wins, and B appears twice in the save list.
            lastDyn.set("reviseafter", logEntityDyn.getLong("revisebefore"));
            toBeSaveDynList.add(lastDyn);
        }

        // All new logs and updated predecessors are written in one save call through a helper on
        // the same entity.
        logEntityHelper.save(toBeSaveDynList.toArray(new DynamicObject[0]));
    }
}
