/*
 * Adds batch status changes and rollback to the consumer base, for entities that carry init batch
 * and init status fields. Each status method sets a source and a target status and then calls
 * changeStatus, which rewrites the batch rows in the source status page by page. rollback deletes
 * the batch rows still in status 0 or 1: either all of them, or only those whose ids the mid-table
 * service links to the current task, which are then reported as successes for each mid-table id.
 * Other helpers fetch mid-table data and business params from remote hric services, keyed by the
 * task id.
 */
package kd.hr.hbp.business.init;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.LongProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 初始化领域数据处理基类
 */
public abstract class AbstractInitDomainDataService extends AbstractConsumerHandleService {

	private static final Log LOG = LogFactory.getLog(AbstractInitDomainDataService.class);

	//completed
	private static final String COMPLETED = "2";
	//verified
	private static final String VERIFIED = "1";

	/**
	 * Codes stored in initstatus are 0 here and 1 and 2 above; the change methods move rows from 1
	 * to 2, from 1 to 0 and from 0 to 1.
	 */
	private static final String PROCESSING = "0";

	//数据来源
	protected static final String INIT_DATASOURCE = "initdatasource";
	//初始化批次
	protected static final String INIT_BATCH = "initbatch";
	//初始化状态
	protected static final String INIT_STATUS = "initstatus";

	//初始化源状态
	private static final String SOURCE_STATUS = "sourceStatus";
	//目标状态
	private static final String TARGET_STATUS = "targetStatus";


	/**
	 * Set by the change methods just before changeStatus; changeStatus and its filter read them,
	 * so calling changeStatus without one of those methods leaves them unset.
	 */
	private String sourceStatus;

	private String targetStatus;
	// 20w
	private static final int PAGE_SIZE = 200000;

	/**
	 * Both are set by initPage from the count of rows that match the change filter.
	 */
	private int pageCount;

	private int count;

	private HRBaseServiceHelper hrBaseServiceHelper;

	/**
	 * Filled by getRollbackSelectFilter, mapping business ids as strings to mid-table ids; it is
	 * null until that method runs.
	 */
	private Map<String, List<Long>> bizIdMap;

	@Override
	public void changeStatus() {
		// Example: 450000 matching rows give ceil(2.25) = 3 passes, and the last pass loads the
		// remaining 50000.
		initPage(getChangeStatusQFilters());
		if (count == 0) {
			LOG.warn("total count is zero");
			return;
		}
		String entityCode = getInitInParam().getEntityNumber();
		hrBaseServiceHelper = new HRBaseServiceHelper(entityCode);
		for (int pageIndex = 0; pageIndex < pageCount; pageIndex++) {
			// 已更新的数据不再满足源状态条件，故每次都从首页读取
			DynamicObject[] dynamicObjectList = queryPageCollection(entityCode, "initstatus", getChangeStatusQFilters(),
					0, PAGE_SIZE);
			LOG.info("pageIndex={}, length={}", pageIndex + 1, dynamicObjectList.length);
			setStatus(dynamicObjectList);
			// Saving moves the loaded rows out of the source status, which is what lets the next
			// pass read from index 0 again.
			hrBaseServiceHelper.save(dynamicObjectList);
		}
	}

	private DynamicObject[] queryPageCollection(String entityCode, String selectProperties, QFilter[] qFilters,
												int pageIndex, int pageSize) {
		// Rows are ordered by id; the fourth argument is passed through as the start index, and
		// changeStatus always gives 0.
		return BusinessDataServiceHelper.load(entityCode, selectProperties, qFilters, "id", pageIndex, pageSize);
	}

	private void setStatus(DynamicObject[] dynamicObjects) {
		for (DynamicObject dynamicObject : dynamicObjects) {
			dynamicObject.set("initstatus", targetStatus);
		}
	}

	private void initPage(QFilter[] qFilters) {
		String entityCode = getInitInParam().getEntityNumber();
		hrBaseServiceHelper = new HRBaseServiceHelper(entityCode);
		this.count = hrBaseServiceHelper.count(entityCode, qFilters);
		// Multiplying by 1.0 keeps the division from truncating, so a remainder adds one more
		// page.
		this.pageCount = (int) Math.ceil(this.count * 1.0 / PAGE_SIZE);
	}

	private QFilter[] getChangeStatusQFilters() {
		return new QFilter[]{new QFilter("initbatch", "=", getInitInParam().getBatchNumber()),
				new QFilter("initstatus", "=", sourceStatus)};
	}

	/**
	 * Stamps each row with data source 1, the current batch number and status 0, so the status
	 * changes and the rollback, which filter by batch and status, find it.
	 */
	protected void setInitDefalutValue(List<DynamicObject> entityDycList) {
		entityDycList.forEach(dy -> {
			dy.set(INIT_DATASOURCE, VERIFIED);
			dy.set(INIT_BATCH, getInitInParam().getBatchNumber());
			dy.set(INIT_STATUS, PROCESSING);
		});
	}

	@Override
	public void changeSuccessStatus() {
		this.sourceStatus = VERIFIED;
		this.targetStatus = COMPLETED;
		changeStatus();
	}

	@Override
	public void changeProcessingStatus() {
		this.sourceStatus = VERIFIED;
		this.targetStatus = PROCESSING;
		changeStatus();

	}

	@Override
	public void changeValidatedStatus() {
		this.sourceStatus = PROCESSING;
		this.targetStatus = VERIFIED;
		changeStatus();

	}

	@Override
	public void rollback() {
		// The helper is built here because rollback can run without initPage having created one.
		hrBaseServiceHelper = new HRBaseServiceHelper(getInitInParam().getEntityNumber());

		if(isRollbackSelected()){
			rollbackSelectedData();
		}else{
			rollbackAll();
		}

	}


	protected void rollbackAll(){
		// Deletes every row of this batch in status 0 or 1; rows already at status 2 remain.
		hrBaseServiceHelper.deleteByFilter(getRollbackQFilterArr());
	}
	/**
	 * 是否选择回滚
	 */
	protected boolean isRollbackSelected(){
		// A missing other map or a missing isSelected key counts as false; a value that is not
		// Boolean fails the cast.
		return (Boolean) Optional.ofNullable(getInitInParam().getOther()).map(other -> other.get("isSelected")).orElse(false);
	}

	/**
	 * 回滚过滤器
	 */
	protected List<QFilter> getRollbackQFilters(){
		// Returns a new mutable list on each call, because getRollbackSelectedQFilters appends to
		// it; overrides must also return a mutable list.
		return Lists.newArrayList(new QFilter(INIT_BATCH, "=", getInitInParam().getBatchNumber()),
				new QFilter(INIT_STATUS, "in", Sets.newHashSet(PROCESSING, VERIFIED)));
	}

	private QFilter[] getRollbackQFilterArr(){
		return getRollbackQFilters().toArray(new QFilter[0]);
	}

	protected void rollbackSelectedData(){

		// Building these filters also fills bizIdMap, which rollbackSelecthandle reads after the
		// delete.
		DynamicObject[] dynamicObjects= this.hrBaseServiceHelper.queryOriginalArray("id",getRollbackSelectedQFilters());

		List<Object> idList=Stream.of(dynamicObjects).map(it->it.get("id")).collect(Collectors.toList());

		// 删除归档数据
		this.hrBaseServiceHelper.delete(idList.toArray());

		//删除后调用处理逻辑
		rollbackSelecthandle(idList);

	}

	protected void rollbackSelecthandle(List<Object> idList){
		for (Object id:idList) {
			// Ids are turned into strings to match the bizIdMap keys; a deleted id with no
			// mid-table ids adds nothing to the output.
			String idStr=String.valueOf(id);
			List<Long> midIdList = getBizIdMap().get(idStr);
			if(!CollectionUtils.isEmpty(midIdList)) {

				midIdList.stream().forEach(midId ->{
					getInitOutParam().addSuccessMsg(midId, idStr,"");
				});
			}
		}
	}

	/**
	 * 回滚部分数据过滤器
	 */
	protected QFilter[] getRollbackSelectedQFilters(){
		List<QFilter> qFilterList=getRollbackQFilters();
		qFilterList.add(getRollbackSelectFilter());
		return qFilterList.toArray(new QFilter[0]);
	}

	/**
	 * 回滚部分数据选择器
	 */
	protected QFilter getRollbackSelectFilter(){
		bizIdMap = getBizIdMapByExecTaskId();
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(getInitInParam().getEntityNumber());
		String pkCode = entityType.getPrimaryKey().getName();

		// Keys are strings, so for a long primary key they are parsed: key 1001 becomes 1001L, and
		// a key that is not numeric would throw.
		if((Object) entityType.getProperty(pkCode) instanceof LongProp){
			return new QFilter(pkCode,"in",bizIdMap.keySet().stream().map(Long::parseLong).collect(Collectors.toSet()));
		}
		return new QFilter(pkCode,"in",bizIdMap.keySet());
	}


	/**
	 * 从中间表里面获取技术主键与中间表主键的关系,称为dynamicobject结构对象
	 */
	protected Map<String, Object> getInfoWithDynamicObject() {
		return getMidTableInfo("getInfoWithDynamicObject");
	}

	/**
	 * 根据编码获取业务参数
	 */
	protected <T> T getBizParam(String bizKey) {
		// The hric service answers with a map holding success, errorMsg and data; on failure its
		// errorMsg becomes the text of the thrown exception.
		Map<String, Object> bizParamMap = (Map<String, Object>) DispatchServiceHelper.invokeBizService("hrmp", "hric",
				"IInitBizParamsService", "getBizParamByNumber", new Object[]{bizKey});
		if (!(boolean) bizParamMap.get("success")) {
			LOG.error("get param error : {}", bizParamMap);
			throw new KDBizException((String) bizParamMap.get("errorMsg"));
		}
		return (T)bizParamMap.get("data");
	}

	/**
	 * 从中间表里面获取技术主键与中间表主键的关系,称为map的字符串结构
	 */
	protected Map<String, Object> getInfoWithMap() {
		return getMidTableInfo("getInfoWithMap");
	}

	/**
	 * 获取业务id与中间表id的关系
	 */
	protected Map<String, List<Long>> getBizIdMapByExecTaskId() {
		return (Map<String, List<Long>>) DispatchServiceHelper.invokeBizService("hrmp", "hric",
				"IInitMidTableService", "getBizIdMapByExecTaskId", new Object[]{getInitInParam().getExecTaskId()});
	}

	private Map<String, Object> getMidTableInfo(String method) {
		// Sends the task id wrapped in a map under execTaskId, and calls the mid-table service
		// method whose name is passed in.
		Map<String, Object> paramMap = Maps.newHashMap();
		paramMap.put("execTaskId", getInitInParam().getExecTaskId());
		return (Map<String, Object>) DispatchServiceHelper.invokeBizService("hrmp", "hric",
				"IInitMidTableService", method, new Object[]{paramMap});
	}

	public String getSourceStatus() {
		return sourceStatus;
	}

	public String getTargetStatus() {
		return targetStatus;
	}

	public int getPageCount() {
		return pageCount;
	}

	public int getCount() {
		return count;
	}

	protected Map<String, List<Long>> getBizIdMap() {
		return bizIdMap;
	}

}
