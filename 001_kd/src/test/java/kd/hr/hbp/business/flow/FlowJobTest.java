/*
 * Builds a two-level flow template once, then each test copies it into a fresh instance and drives
 * its jobs through HRFlowJobHandler, checking stored job and flow statuses, next and previous job
 * links and the chart views. The setup saves a cloud and an app, two capabilities, two job
 * templates and the sub and root flows. One capability names TestJobService and the other names a
 * remote service answered by a registered dispatch lambda. rootSetting is the shared template
 * every test starts from, and each test creates its own instance from it. jobIns depends on
 * newInstance having run, because jobs are looked up by root instance id and name.
 */
package kd.hr.hbp.business.flow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.hr.hbp.business.flow.chart.FlowChartVo;
import kd.hr.hbp.business.flow.chart.FlowInsChartServiceImpl;
import kd.hr.hbp.business.flow.chart.FlowSettingChartServiceImpl;
import kd.hr.hbp.business.flow.helper.FlowJobHelper;
import kd.hr.hbp.business.flow.job.HRFlowJobHandler;
import kd.hr.hbp.business.flow.job.HRFlowJobRequest;
import kd.hr.hbp.business.flow.job.HRFlowJobResponse;
import kd.hr.hbp.business.flow.job.service.HRJobServiceRequest;
import kd.hr.hbp.business.flow.job.service.HRJobServiceResult;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.flow.FlowChartStatusEnum;
import kd.hr.hbp.common.constants.flow.ServiceResultModeEnum;

/** A stored flow template (start, job A, sub-flow with job B, end) copied into instances and run job by job. */
class FlowJobTest {
    /**
     * Template helpers; FLOW writes and reloads the flow templates and JOB writes the job
     * templates they point at.
     */
    private static final HRBaseServiceHelper FLOW = new HRBaseServiceHelper("hbp_hrflow_tpl");
    private static final HRBaseServiceHelper JOB = new HRBaseServiceHelper("hbp_hrjob_tpl");
    /**
     * Instance entities the copies are written into; hbptest_flowins is also the entity type
     * passed to createFlowInstance.
     */
    private static final HRBaseServiceHelper FLOW_INS = new HRBaseServiceHelper("hbptest_flowins");
    private static final HRBaseServiceHelper JOB_INS = new HRBaseServiceHelper("hbptest_jobins");
    /**
     * Root flow template as reloaded after save, read by every test as the source of instances and
     * of the setting chart.
     */
    private static DynamicObject rootSetting;

    @BeforeAll
    static void templates() {
        // The cloud is saved first because the app and both capabilities refer to it.
        DynamicObject cloud = save(new HRBaseServiceHelper("bos_devportal_bizcloud"), "HRMP", "HR cloud");
        // The app is built inline rather than through save because it carries a bizcloud reference
        // and has no name set.
        DynamicObject app = new HRBaseServiceHelper("bos_devportal_bizapp").generateEmptyDynamicObject();
        app.set("number", "HBPT");
        app.set("bizcloud", cloud);
        new HRBaseServiceHelper("bos_devportal_bizapp").saveOne(app);
        // The capability of type "1" stores a class name and the one of type "2" stores a service
        // name that the dispatch registration below answers.
        DynamicObject plugin = capability("cap_plugin", "1", TestJobService.class.getName(), cloud, app);
        DynamicObject remote = capability("cap_remote", "2", "ITestJobService", cloud, app);
        // Only Job A declares the required count parameter, so Job B can run with empty request
        // data while Job A fails without it.
        DynamicObject jobA = job("Job A", plugin, true);
        DynamicObject jobB = job("Job B", remote, false);
        // Node rows are {type, entryboid, front node ids, target}. Each node lists its
        // predecessor's entryboid, so 201 leads to 202 and then 203, and the start node has an
        // empty front list.
        DynamicObject sub = flow("Sub flow", new Object[][] {{"start", 201L, "", null}, {"job", 202L, "201", jobB},
            {"end", 203L, "202", null}});
        // The third root node is a jobflow pointing at the sub-flow, so Job B only runs inside the
        // sub-flow instance; the chart assertions look nodes up by these entryboid strings.
        rootSetting = flow("Root flow", new Object[][] {{"start", 101L, "", null}, {"job", 102L, "101", jobA},
            {"jobflow", 103L, "102", sub}, {"end", 104L, "103", null}});
        // the application behind the remote capability: it answers with the job it ran
        DispatchServiceHelper.register("hbpt", "ITestJobService", "executeService",
            args -> HRJobServiceResult.synSuccess(Map.of("ran", ((HRJobServiceRequest) args[0]).getJobId())));
        // Set once for the class, so every test creates and runs its instances with a user id in
        // the request context.
        RequestContext.getOrCreate().setUserId("1001");
    }

    /**
     * Saves a bare record with number and name and returns the same in-memory object, which
     * callers then store as a reference value.
     */
    private static DynamicObject save(HRBaseServiceHelper helper, String number, String name) {
        DynamicObject dy = helper.generateEmptyDynamicObject();
        dy.set("number", number);
        dy.set("name", name);
        helper.saveOne(dy);
        return dy;
    }

    /**
     * Saves a capability row bound to the given cloud and app, with the type string and service or
     * plug-in name stored as given.
     */
    private static DynamicObject capability(String number, String type, String service, DynamicObject cloud,
        DynamicObject app) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hbp_syscapability");
        DynamicObject cap = helper.generateEmptyDynamicObject();
        cap.set("number", number);
        cap.set("capabilitytype", type);
        cap.set("serviceorpluginname", service);
        cap.set("bizcloud", cloud);
        cap.set("bizapp", app);
        helper.saveOne(cap);
        return cap;
    }

    /**
     * Builds a job template with a single execute action on the capability. With countParam the
     * action declares a required numeric input named count, which the missing-parameter test
     * relies on.
     */
    private static DynamicObject job(String name, DynamicObject capability, boolean countParam) {
        DynamicObject job = JOB.generateEmptyDynamicObject();
        job.set("name", name);
        DynamicObject action = job.getDynamicObjectCollection("jobaction").addNew();
        action.set("actiontype", "execute");
        action.set("syscapability", capability);
        if (countParam) {
            DynamicObject param = action.getDynamicObjectCollection("inparam").addNew();
            param.set("inparamname", "count");
            param.set("inismust", "1");
            param.set("inparamtype", "number");
        }
        JOB.saveOne(job);
        return job;
    }

    /**
     * Each node row gets its target in one field: the job template goes to the job field, and
     * anything else, including null for start and end, goes to jobflow. The template is reloaded
     * after save so callers hold the persisted record with its id.
     */
    private static DynamicObject flow(String name, Object[][] nodes) {
        DynamicObject flow = FLOW.generateEmptyDynamicObject();
        flow.set("name", name);
        for (Object[] n : nodes) {
            DynamicObject row = flow.getDynamicObjectCollection("hrflowentry").addNew();
            row.set("type", n[0]);
            row.set("entryboid", n[1]);
            row.set("frontnodeentryids", n[2]);
            row.set("job".equals(n[0]) ? "job" : "jobflow", n[3]);
        }
        FLOW.saveOne(flow);
        return FLOW.loadSingle(flow.getPkValue());
    }

    /**
     * Copies rootSetting into a new root flow instance with its job and sub-flow instances, then
     * builds the tree model from the reloaded instance before any test asks for next or previous
     * jobs.
     */
    private static long newInstance() {
        long id = FlowJobHelper.createFlowInstance(rootSetting, EntityMetadataCache.getDataEntityType("hbptest_flowins"));
        FlowJobHelper.buildTreeModel(FLOW_INS.loadSingle(id));
        return id;
    }

    /**
     * Finds a job instance by root flow instance and job name; indexing [0] takes the first match
     * and throws if there is none.
     */
    private static DynamicObject jobIns(long rootId, String name) {
        return JOB_INS.loadDynamicObjectArray(new QFilter[] {new QFilter("rootjobflowinsid", "=", rootId),
            new QFilter("name", "=", name)})[0];
    }

    /**
     * Adds to the request's own data map instead of replacing it, so the map is present on a new
     * HRFlowJobRequest.
     */
    private static HRFlowJobRequest request(String actionType, Map<String, Object> data) {
        HRFlowJobRequest rq = new HRFlowJobRequest();
        rq.setJobActionType(actionType);
        rq.getRequestData().putAll(data);
        return rq;
    }

    /**
     * Loads the instance fresh on each call so assertions see what the handler persisted, not an
     * earlier loaded copy.
     */
    private static String flowStatus(long id) {
        return FLOW_INS.loadSingle(id).getString("flowstatus");
    }

    @Test
    void instanceIsCopiedRunAndRolledUpToTheFlow() {
        long rootId = newInstance();
        DynamicObject root = FLOW_INS.loadSingle(rootId);
        assertEquals(rootSetting.getLong("id"), root.getLong("settingid"));
        // A fresh instance points back to its template and starts with flow status "0".
        assertEquals("0", root.getString("flowstatus"));
        DynamicObject jobA = jobIns(rootId, "Job A");
        DynamicObject jobB = jobIns(rootId, "Job B");
        // The third root node (index 2, entryboid 103) is the jobflow row, and its jobflowins is
        // the sub-flow instance that owns Job B.
        long subId = root.getDynamicObjectCollection("hrflowentry").get(2).getDynamicObject("jobflowins").getLong("id");
        // Each job belongs to the flow instance it sits in, and the sub-flow instance in turn
        // points at the root.
        assertEquals(rootId, jobA.getLong("curjobflowinsid"));
        assertEquals(subId, jobB.getLong("curjobflowinsid"));
        assertEquals(rootId, FLOW_INS.loadSingle(subId).getLong("curjobflowinsid"));
        assertEquals("execute", jobA.getDynamicObjectCollection("jobaction").get(0).getString("actiontype"));
        // the next job after A runs inside the sub-flow; after B the flow ends
        assertEquals(List.of(jobA.getLong("id")), longs(FlowJobHelper.getEntryNextList(rootId, 0L)));
        // The next job after A is B inside the sub-flow, and B's previous job is A, so both
        // lookups pass through the jobflow node instead of stopping at it.
        assertEquals(List.of(jobB.getLong("id")), longs(FlowJobHelper.getEntryNextList(rootId, jobA.getLong("id"))));
        assertEquals(List.of(-1L), longs(FlowJobHelper.getEntryNextList(rootId, jobB.getLong("id"))));
        assertEquals(List.of(jobA.getLong("id")), longs(FlowJobHelper.getEntryPreList(rootId, jobB.getLong("id"))));

        // count arrives as the string "21", and TestJobService parses it and returns 21 * 2 = 42
        // under doubled.
        HRFlowJobResponse a = new HRFlowJobHandler(jobA, RequestContext.get()).execute(request("execute", Map.of("count", "21")));
        assertEquals(42, a.getReturnData().get("doubled"));
        assertEquals("2", JOB_INS.loadSingle(jobA.getLong("id")).getString("jobstatus"));
        // After only Job A the root status has moved from "0" to "1" while the sub-flow instance
        // still has "0".
        assertEquals("1", flowStatus(rootId));
        assertEquals("0", flowStatus(subId));
        // In the chart, nodes 101 and 102, which have run, show TRAVERSED while the sub-flow node
        // 103 still shows USE.
        FlowChartVo half = new FlowInsChartServiceImpl().getFlowChartVo(rootId, "hbptest_flowins");
        assertEquals(FlowChartStatusEnum.TRAVERSED, half.getNodeInfoMap().get("101").getStatus());
        assertEquals(FlowChartStatusEnum.TRAVERSED, half.getNodeInfoMap().get("102").getStatus());
        assertEquals(FlowChartStatusEnum.USE, half.getNodeInfoMap().get("103").getStatus());

        // Job B goes through the remote capability, whose registered lambda returns the job
        // instance id under ran, compared here as a string.
        HRFlowJobResponse b = new HRFlowJobHandler(jobB, RequestContext.get()).execute(request("execute", Map.of()));
        assertEquals(String.valueOf(jobB.getLong("id")), b.getReturnData().get("ran"));
        // Finishing B moves the sub-flow and then the root to the same status "2" that Job A
        // reached.
        assertEquals("2", flowStatus(subId));
        assertEquals("2", flowStatus(rootId));
        // The finished chart names the jobflow node after the sub-flow template and marks both it
        // and the end node TRAVERSED.
        FlowChartVo chart = new FlowInsChartServiceImpl().getFlowChartVo(rootId, "hbptest_flowins");
        assertEquals("101", chart.getStartNodeId());
        assertEquals(List.of("103"), chart.getNodeIdToNextIdMap().get("102"));
        assertEquals("Sub flow", chart.getNodeInfoMap().get("103").getName());
        assertEquals(FlowChartStatusEnum.TRAVERSED, chart.getNodeInfoMap().get("103").getStatus());
        assertEquals(FlowChartStatusEnum.TRAVERSED, chart.getNodeInfoMap().get("104").getStatus());
    }

    /**
     * The ids come back as Objects, so each is cast to Number and widened to long before being
     * compared with a List<Long>.
     */
    private static List<Long> longs(List<Object> ids) {
        return ids.stream().map(o -> ((Number) o).longValue()).toList();
    }

    @Test
    void settingChartShowsTheTemplateUnused() {
        // Reads the template rather than an instance, so no node has run and every node is
        // expected to show USE.
        FlowChartVo chart = new FlowSettingChartServiceImpl().getFlowChartVo(rootSetting.getPkValue(), "hbp_hrflow_tpl");
        // Sorting the keys makes the check independent of the map's iteration order.
        assertEquals(Arrays.asList("101", "102", "103", "104"), chart.getNodeInfoMap().keySet().stream().sorted().toList());
        assertEquals(List.of("102"), chart.getNodeIdToNextIdMap().get("101"));
        assertEquals("104", chart.getEndNodeId());
        assertTrue(chart.getNodeInfoMap().values().stream().allMatch(n -> n.getStatus() == FlowChartStatusEnum.USE));
    }

    @Test
    void missingRequiredParameterFailsTheJobAndTheFlow() {
        long rootId = newInstance();
        DynamicObject jobA = jobIns(rootId, "Job A");

        // The request omits count, which Job A declares as required.
        HRFlowJobResponse r = new HRFlowJobHandler(jobA, RequestContext.get()).execute(request("execute", Map.of()));

        // The failure shows in the response, in the stored job with an error message naming count,
        // and in the root flow, all with status "3".
        assertEquals("3", r.getJobStatus().getStatus());
        DynamicObject stored = JOB_INS.loadSingle(jobA.getLong("id"));
        assertEquals("3", stored.getString("jobstatus"));
        assertTrue(stored.getString("errormsg_tag").contains("count"));
        assertEquals("3", flowStatus(rootId));
    }

    @Test
    void asynchronousPlugInJobStaysRunningAndIsPolledThroughItsClass() {
        long rootId = newInstance();
        DynamicObject jobA = jobIns(rootId, "Job A");
        HRFlowJobHandler handler = new HRFlowJobHandler(jobA, RequestContext.get());

        // Only the presence of async matters to TestJobService, which then returns asynSuccess
        // without data.
        HRFlowJobResponse started = handler.execute(request("execute", Map.of("count", "1", "async", "y")));
        assertEquals(ServiceResultModeEnum.MODE_ASYN, started.getServiceMode());
        // An asynchronous start leaves the stored job at status "1" instead of the "2" a
        // synchronous run reaches.
        assertEquals("1", JOB_INS.loadSingle(jobA.getLong("id")).getString("jobstatus"));

        // query goes to the same plug-in class, whose query returns asynEndSuccess carrying the
        // job id under polled.
        HRFlowJobResponse polled = handler.query(request("execute", Map.of("count", "1")));
        assertEquals(String.valueOf(jobA.getLong("id")), polled.getReturnData().get("polled"));
        // a reused handler does not fall back on the action of the earlier request
        assertThrows(KDBizException.class, () -> handler.query(request("reset", Map.of())));
    }
}
