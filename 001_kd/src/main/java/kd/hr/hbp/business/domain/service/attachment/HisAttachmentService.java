/*
 * Moves attachment data for history rows between the platform attachment table (bos_attachment),
 * the operate-option variables "opHisTempAttachments" and "opHisAttachments", and
 * AttachmentServiceHelper. Before an operation, attachments sent by a form are saved as temporary
 * attachments, and those already stored are recorded in the option. getAttachmentsInfo queries
 * stored attachments by entity and row id, groups them into HisAttachmentBo objects keyed
 * "panel-pk", and writes them back to the option as JSON. Copying gives each attachment a fresh
 * uid and a new target row, and processAttachment uses this to give each row its source row's
 * attachments. After the operation, the upload entry points rebuild a map from row id to bo list
 * from JSON, delete or drop rows mapped to null, clear a panel when a bo is flagged remove, and
 * upload the rest.
 */
package kd.hr.hbp.business.domain.service.attachment;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.api.attachment.HisAttachmentDataBo;
import kd.hr.hbp.business.domain.model.newhismodel.api.attachment.HisAttachmentParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.attachment.HisAttachmentSourceIdBo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.hismodel.HisAttachmentBo;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * his附件特化服务类
 */
public class HisAttachmentService {

	/**
	 * Only used to log exceptions that are swallowed while bos are rebuilt from JSON.
	 */
	private static final Log LOGGER = LogFactory.getLog(HisAttachmentService.class);

	/**
	 * 操作时保存并上传临时附件
	 * @param dy
	 * @param option
	 */
	public static void saveHisLineAttachmentsForOp(DynamicObject dy,OperateOption option) {
		// The variable holds a JSON object keyed by attachment panel; each value is a list of
		// attachment maps, as the casts below assume.
		String attachmentInfoStr = option.getVariableValue("opHisTempAttachments", null);
		if(HRStringUtils.isEmpty(attachmentInfoStr)){
			return ;
		}
		Map<String,Object> attachmentInfo = SerializationUtils.fromJsonString(attachmentInfoStr,Map.class);
		attachmentInfo.forEach((attachmentpanel,attachmentInfos)-> {
			List<Map<String,Object>> list = (List<Map<String,Object>>) attachmentInfos;
			for (Map<String, Object> mapData : list) {
				String relativeUrl = (String) mapData.get("relativeUrl");
				String url = (String) mapData.get("url");
				if (!StringUtils.isEmpty(relativeUrl) && !StringUtils.isEmpty(url) && !relativeUrl.equals(url)) {
					mapData.put("url", relativeUrl);
				}
			}
		} );

		String formId = dy.getDataEntityType().getName();
		// The app id comes from the cached entity metadata for the form, because the
		// temporary-attachment save needs it alongside form id and pk.
		String appId  = EntityMetadataCache.getDataEntityType(formId).getAppId();
		AttachmentServiceHelper.saveTempAttachments(dy.getDataEntityType().getName(), dy.getPkValue(), appId, attachmentInfo);

		// Each panel's list is uploaded against the value of the row's "id" field. The collection
		// step runs only after the save and uploads, so its query is issued after them.
		attachmentInfo.forEach((attachmentpanel,attachmentInfos)-> AttachmentServiceHelper.upload(formId,
				dy.get("id"), attachmentpanel,(List<Map<String,Object>>) attachmentInfos ));
		// 收集附件信息存入操作参数
		getAttachmentsInfo(new DynamicObject[] {dy},option);
	}

	/**
	 * 收集数据行附件信息，存入操作参数
	 * @param dataCol
	 */
	public static void getAttachmentsInfo(DynamicObject[] dataCol,OperateOption option) {
		// Import operations skip collection entirely and leave the option unchanged.
		if(option.containsVariable("importtype")){
			// 过滤导入场景
			return ;
		}

		if(dataCol == null || dataCol.length == 0) {
			return ;
		}
		// The entity number comes from the first row, so all rows must share one entity type and
		// dataCol[0] must be non-null.
		String  entityNumber = dataCol[0].getDataEntityType().getName();
		List<Map<String,Object>> attachMapList = generateAttachmentMap(dataCol);
		if(attachMapList == null) {
			return ;
		}
		// Keys of this map take the form panel + "-" + pk, for example "attachmentpanel-1001".
		Map<String,HisAttachmentBo> hisAttachBoMap = transAttachmentsInfo(attachMapList,entityNumber);

		// These are the uids of attachments already stored for the rows; incoming entries with the
		// same uid are skipped below so they are not recorded twice.
		List<String> uids = attachMapList.stream().map(eachMap -> eachMap.get("uid").toString()).collect(Collectors.toList());

		// 处理从原生his页面的上传

		String changePageAttachStr = option.getVariableValue("opHisAttachments", null);
		if(HRStringUtils.isNotEmpty(changePageAttachStr)){
			// Every incoming entry is attributed to the first row's id, even when several rows are
			// passed.
			long id = dataCol[0].getLong("id");
			// Here the variable is read as the panel-keyed map written by saveTempAttachments, not
			// the id-keyed map this method writes.
			Map<String,List<Map<String,Object>>> changePageAttachMap = (Map<String,List<Map<String,Object>>>) SerializationUtils.fromJsonString(changePageAttachStr, Map.class);
			// The key is a bare panel name, so these entries form a bo under a key such as
			// "attachmentpanel", separate from any "attachmentpanel-1001" bo for the same row.
			changePageAttachMap.forEach((attachKey,attach)->{
                List<Map<String,Object>> newAttach = Lists.newArrayListWithCapacity(16);
                attach.forEach(attachMap -> {
                    String uid = attachMap.get("uid").toString();
                    if(!uids.contains(uid)){
                        newAttach.add(attachMap);
                    }
                });
                // A panel whose incoming attachments all exist already adds nothing.
                if(newAttach.size()>0){
                    generateAttachmentBo(attachKey,entityNumber, id,newAttach,hisAttachBoMap);
                }
			});
		}
		// 转换
		Map<Long,List<HisAttachmentBo>> boMap = hisAttachBoMap.values().stream().collect(Collectors.groupingBy(HisAttachmentBo::getId));
		// When nothing was found or added, the variable keeps whatever value it had before.
		if(!hisAttachBoMap.isEmpty()){
			option.setVariableValue("opHisAttachments", SerializationUtils.toJsonString(boMap));
		}
	}

	/**
	 * Rows are grouped by panel plus pk. Each group's pk is read from its first map and must be a
	 * numeric String, as FInterID is returned by the query, or parsing fails.
	 */
	public static Map<String,HisAttachmentBo> transAttachmentsInfo(List<Map<String,Object>> attachMapList,String entityNUmber)  {
		Map<String,List<Map<String,Object>>> attachMap = attachMapList.stream().collect(Collectors.groupingBy(attach -> attach.get("fattachmentpanel") +"-" + attach.get("pk")));
		Map<String,HisAttachmentBo> hisAttachBoMap = Maps.newHashMapWithExpectedSize(16);
		attachMap.forEach((attachKey,attach)->{
			generateAttachmentBo(attachKey,entityNUmber,Long.parseLong((String)attach.get(0).get("pk")),attach,hisAttachBoMap);
		});
		return hisAttachBoMap;
	}

	/**
	 * 流程相关方法入口
	 * @param hisAttachmentParamBo
	 * @return
	 */
	public static HisResponse<HisAttachmentDataBo> generateAttachmentMap(HisAttachmentParamBo hisAttachmentParamBo) {
		// Missing ids or a missing entity number yield null rather than an empty response.
		Set<Long> idSet = hisAttachmentParamBo.getIdSet();
		String entityNumber = hisAttachmentParamBo.getEntityNumber();
		if (CollectionUtils.isEmpty(idSet) || StringUtils.isEmpty(entityNumber)) {
			return null;
		}

		// All ids are fetched in one query; the per-id split happens below.
		List<Map<String,Object>> attachMapList = generateAttachmentMapByIdString(idSet, entityNumber);
		Map<Long, List<HisAttachmentBo>> mapHisAttachmentBos = Maps.newHashMapWithExpectedSize(16);
		// Each id receives a list, which is empty when it has no attachments. An id of 0 is
		// dropped from the query but still gets an entry here.
		for (Long id : idSet) {
			List<HisAttachmentBo> hisAttachmentBoList = transAttachmentsInfoToList(attachMapList,entityNumber,String.valueOf(id));
			mapHisAttachmentBos.put(id, hisAttachmentBoList);
		}
		HisResponse<HisAttachmentDataBo> hisResponse = new HisResponse<>();
		HisAttachmentDataBo hisAttachmentDataBo = new HisAttachmentDataBo();
		hisAttachmentDataBo.setEntityNumber(entityNumber);
		hisAttachmentDataBo.setMapHisAttachmentBos(mapHisAttachmentBos);
		hisResponse.setData(hisAttachmentDataBo);
		return hisResponse;
	}


	/**
	 * 附件转换, 返回指定来源id的附件列表
	 * @param attachMapList 附件sql查询结果
	 * @return List<HisAttachmentBo>
	 */
	public static List<HisAttachmentBo> transAttachmentsInfoToList(List<Map<String,Object>> attachMapList,String entityNUmber,String strSourceId)  {
		Map<String,HisAttachmentBo> hisAttachmentBoMap = transAttachmentsInfo(attachMapList, entityNUmber);
		// The empty case returns an immutable list, so callers must not add to it.
		if(MapUtils.isEmpty(hisAttachmentBoMap)){
			return Collections.emptyList();
		}
		List<HisAttachmentBo> hisAttachmentBoList = new ArrayList<>(8);
		for(Map.Entry<String, HisAttachmentBo> entry : hisAttachmentBoMap.entrySet()){
			// Keys are "panel-pk", so the source id is matched after the dash; the whole result set
			// is converted on every call.
			if(StringUtils.endsWithIgnoreCase(entry.getKey(), "-" + strSourceId)){
				hisAttachmentBoList.add(entry.getValue());
			}
		}
		return hisAttachmentBoList;
	}

	/**
	 * The existing bo for a key is reused; its attachment list grows with the new entries.
	 */
	public static void generateAttachmentBo(String attachKey,String formId,Long pkId,List<Map<String,Object>> attach,Map<String,HisAttachmentBo> hisAttachBoMap){
		HisAttachmentBo hisAttachmentBo = hisAttachBoMap.get(attachKey);
		if(hisAttachmentBo == null) {
			hisAttachmentBo = new HisAttachmentBo();
			// Only the text before the first dash is kept as the panel, so "attachmentpanel-1001"
			// becomes "attachmentpanel". A panel name that itself contains a dash would be cut at
			// that dash.
			hisAttachmentBo.setAttachKey(attachKey.contains("-") ?  attachKey.split("-")[0] : attachKey);
			hisAttachmentBo.setId(pkId);
			hisAttachmentBo.setEntityNumber(formId);
			// The passed list is stored by reference; a later call with the same key appends to
			// that same list through addAll.
			hisAttachmentBo.setAttachments(attach);
		}else {
			hisAttachmentBo.getAttachments().addAll(attach);
		}
		// putIfAbsent stores only a newly made bo; a reused bo is already in the map.
		hisAttachBoMap.putIfAbsent(attachKey,hisAttachmentBo);
	}
	/**
	 * 生成点他附件信息
	 * @param dataCol
	 * @return
	 */
	public static List<Map<String,Object>> generateAttachmentMap(DynamicObject[] dataCol){
		// Row pks are collected as strings, skipping null rows and rows without a pk.
		Set<Object> dataIds = Sets.newHashSetWithExpectedSize(16);
		for(DynamicObject dynamicObject : dataCol) {
			if(Objects.isNull(dynamicObject) || Objects.isNull(dynamicObject.getPkValue())) {
				continue;
			}
			dataIds.add(dynamicObject.getPkValue().toString());
		}
		// The entity name is still read from dataCol[0], so the first element must not be null
		// even though nulls are skipped above.
		return  generateAttachmentMapById(dataIds,dataCol[0].getDataEntityType().getName());
	}

	/**
	 * 生成点他附件信息
	 * @param dataIds
	 * @return
	 */
	public static List<Map<String,Object>> generateAttachmentMapByIdString(Set<Long> dataIds, String entityNumber){
		// 处理Long转String,并剔除0值
		Set<Object> setIds = Sets.newHashSetWithExpectedSize(dataIds.size());
		// Null and zero ids are removed, and the rest are converted to strings to match the string
		// ids used by the other path.
		for(Long id : dataIds) {
			if (id == null || id == 0L) {
				continue;
			}
			setIds.add(String.valueOf(id));
		}
		return generateAttachmentMapById(setIds, entityNumber);
	}

	/**
	 * 生成点他附件信息
	 * @param dataIds
	 * @return
	 */
	public static List<Map<String,Object>> generateAttachmentMapById(Set<Object> dataIds,String entityNumber){
		// 直接查询附件表
		QFilter[] filters = new QFilter[] {new QFilter("FInterID", "in", dataIds), new QFilter("FBillType", "=", entityNumber)};
		// The query selects attachment rows whose FInterID is one of the ids and whose FBillType
		// is the entity number.
		HRBaseServiceHelper helper = new HRBaseServiceHelper("bos_attachment");
		String fieldStr = "id, FNUMBER, FInterID, FFileId, fcreatetime, FCREATEMEN, fattachmentpanel, FModifyTime, FAttachmentName, FATTACHMENTSIZE, FEXTNAME, fdescription";
		// Ordering by FNUMBER keeps uid order inside each panel list, because the later groupingBy
		// preserves encounter order.
		DynamicObject[] dynColl = helper.query(fieldStr, filters, "FNUMBER ASC");
		List<Map<String,Object>> data = new ArrayList<>(10);
		for (DynamicObject obj : dynColl) {
			Map<String,Object> map = new HashMap<>(16);
			map.put("name",  obj.get("FAttachmentName"));
			// The size column is read as a String and parsed, so a null or non-numeric size
			// throws.
			map.put("size",  Long.parseLong((String)obj.get("FATTACHMENTSIZE")));
			// FNUMBER becomes the uid used for duplicate checks and removal, and FFileId becomes
			// the url.
			map.put("uid" ,  obj.get("FNUMBER"));
			map.put("url" ,  obj.get("FFileId"));
			map.put("type",  obj.get("FEXTNAME"));
			map.put("description",  obj.get("fdescription"));
			map.put("status", "success");
			// The panel and pk keys are not part of the attachment display data; they drive the
			// "panel-pk" grouping in transAttachmentsInfo.
			map.put("fattachmentpanel", obj.get("fattachmentpanel"));
			map.put("pk", obj.get("FInterID"));
			// The creation time is stored as epoch milliseconds, and only when it is present.
			Timestamp createdate = (Timestamp) obj.get("fcreatetime");
			if (createdate != null) {
				map.put("createdate",  createdate.getTime());
			}
			DynamicObject creator = (DynamicObject) obj.get("FCREATEMEN");
			if (creator != null) {
				// The creator is stored as its display name, taken from the name property of its
				// basedata type.
				map.put("creator",  creator.get(((BasedataEntityType) creator.getDataEntityType()).getNameProperty()));
			}
			data.add(map);
		}
		return  data;
	}


	public static void saveTempAttachments(DynamicObject dy,OperateOption option) {
		// Without remove, existing attachments of the row are kept.
		saveTempAttachments(dy,option, false);
	}

	/**
	 * 保存临时附件
	 * @param dy
	 */
	public static void saveTempAttachments(DynamicObject dy,OperateOption option,boolean remove) {
		// This reads the same variable as saveHisLineAttachmentsForOp but rewrites no url and
		// uploads nothing.
		String attachmentInfoStr = option.getVariableValue("opHisTempAttachments", null);
		if(HRStringUtils.isEmpty(attachmentInfoStr)){
			return ;
		}
		Map<String,Object> attachmentInfo = SerializationUtils.fromJsonString(attachmentInfoStr,Map.class);

		String formId = dy.getDataEntityType().getName();
		String appId  = EntityMetadataCache.getDataEntityType(formId).getAppId();

		// With remove, every attachment already stored for the row in each incoming panel is
		// removed by uid before the new ones are saved.
		if(remove){
			attachmentInfo.forEach((attachmentpanel,attachmentInfos)-> {
				List<Map<String,Object>> oldAttachments = AttachmentServiceHelper.getAttachments(formId, dy.getPkValue(), attachmentpanel);
				oldAttachments.forEach(attachmentMaps -> {
					oldAttachments.forEach(oldAttachment -> {
						AttachmentServiceHelper.remove(formId, dy.getPkValue(), oldAttachment.get("uid"));
					});
				});
			});
		}
		// Sizes are normalised to Long before saving. For example, "2048" or 2048.0 from JSON
		// becomes 2048L; a value like "2.5" would fail to parse.
		setSize(attachmentInfo);
		Map<String,List<Map<String,Object>>> changePageAttachMap = Maps.newHashMapWithExpectedSize(16);
		attachmentInfo.forEach((attachKey,obj)->{
			List<Map<String,Object>> attachMapList = (List<Map<String, Object>>) obj;
			attachMapList.forEach(attachMap->{
				String url = (String)attachMap.get("url");
				// Entries whose url is not a temporary download link are recorded per panel;
				// entries without a url are ignored.
				if(HRStringUtils.isNotEmpty(url) && !url.contains("tempfile/download.do?configKey")) {
					// 非临时文件地址的附件，记录下来
					List<Map<String, Object>> attachList = changePageAttachMap.getOrDefault(attachKey, new ArrayList<>(10));
					attachList.add(attachMap);
					changePageAttachMap.putIfAbsent(attachKey, attachList);
				}
			});
		});
		AttachmentServiceHelper.saveTempAttachments(dy.getDataEntityType().getName(), dy.getPkValue(), appId, attachmentInfo);

		// The variable is overwritten with the panel-keyed map even when the map is empty, which
		// serialises as "{}".
		option.setVariableValue("opHisAttachments", SerializationUtils.toJsonString(changePageAttachMap));
	}


	/**
	 * Mutates the parsed maps in place, so the saved data carries the converted sizes.
	 */
	private static void setSize(Map<String,Object> attachmentInfo){
		attachmentInfo.forEach((attachKey,obj)->{
			List<Map<String,Object>> attachMapList = (List<Map<String, Object>>) obj;
			attachMapList.forEach(attachMap->{
				if(attachMap.get("size") != null){
					Long size = Long.parseLong(attachMap.get("size").toString());
					attachMap.put("size",size);
				}
			});
		});
	}


	public static List<HisAttachmentBo> copyAttachments(Long copyObjId, String entityNum, List<HisAttachmentBo> boList) {
		return copyAttachments(copyObjId, entityNum, boList, false);
	}

	public static List<HisAttachmentBo> copyAttachments(Long copyObjId,String entityNum ,List<HisAttachmentBo> boList, boolean remove) {
		Map<String,List<Map<String,Object>>> cloneListMap = Maps.newHashMapWithExpectedSize(16);
		// An empty or null input returns null, not an empty list; callers test the result with
		// CollectionUtils.isEmpty.
		if(CollectionUtils.isEmpty(boList)) {
			return null;
		}

		boList.forEach(bo->{
			bo.getAttachments().forEach(attachment -> {
				// The JSON round trip produces a separate map, so the new uid set below does not
				// alter the source bo's attachment.
				String cloneMapStr = SerializationUtils.toJsonString(attachment);
				Map<String,Object> cloneMap = SerializationUtils.fromJsonString(cloneMapStr,Map.class);
				modifyAttachmentUid(cloneMap);
				// Grouping uses the attachment's own fattachmentpanel field, not the bo's key.
				// Same-panel attachments from several bos merge into one bo, and an attachment
				// without the field is grouped under a null key.
				String attachKey = (String) cloneMap.get("fattachmentpanel");
				List<Map<String,Object>> cloneList = cloneListMap.getOrDefault(attachKey, new ArrayList<>(10));
				cloneList.add(cloneMap);
				cloneListMap.putIfAbsent(attachKey,cloneList);
			});
		});
		List<HisAttachmentBo> copyAttachBos = Lists.newArrayListWithCapacity(cloneListMap.size());
		cloneListMap.forEach((attachKey,map)->{
			HisAttachmentBo cloneBo = new HisAttachmentBo();
			cloneBo.setId(copyObjId);
			cloneBo.setEntityNumber(entityNum);
			cloneBo.setAttachKey(attachKey);
			cloneBo.setAttachments(map);
			// The remove flag makes the upload paths clear the target panel before uploading.
			cloneBo.setRemove(remove);
			copyAttachBos.add(cloneBo);
		});
		return copyAttachBos;
	}

	private static void modifyAttachmentUid(Map<String,Object> attach){
		String originUid = (String) attach.get("uid");
		// The new uid keeps the original's suffix from its last dash. For example,
		// "rc-upload-abc-3" becomes "rc-upload-" + 32 hex chars + "-3". A uid with no dash makes
		// substring(-1) throw, and a null uid throws as well.
		String uid = "rc-upload-" + UUID.randomUUID().toString().replace("-","") + originUid.substring(originUid.lastIndexOf('-'));
		attach.put("uid" , uid);
		attach.remove("lastModified");
	}

	/**
	 * 处理表单编辑页面上传的临时附件
	 * @param dataCol
	 * @param operateOption
	 */
	public static void handleTempAttachments(DynamicObject[] dataCol,OperateOption operateOption) {
		// Only runs when the variable is exactly "true"; the default is "false".
		String fromFormEdit = operateOption.getVariableValue("opFromFormEdit", "false");
		if(HRStringUtils.equals(fromFormEdit, "true")) {
			DynamicObject dy = dataCol[0];
			// A row without a pk or with id 0 gets a freshly generated id, so the temporary
			// attachments have a row to be saved against.
			if (dy.getPkValue() == null || dy.getLong("id") == 0L) {
				// 容错处理：无id时生成id
				dy.set("id", ORM.create().genLongId(dy.getDataEntityType().getName()));
			}
			saveTempAttachments(dy, operateOption);
		}
	}


	/**
	 * 获取填报附件列表
	 * @param operateOption 操作参数
	 */
	public static List<HisAttachmentBo> getHisAttachmentBoListFromOpParam(OperateOption operateOption){
		// Returns null when the variable is absent. Otherwise every list in the object is
		// flattened regardless of its key, and null lists are skipped.
		String jsonString = operateOption.getVariableValue("opHisAttachments", null);
		List<HisAttachmentBo> realHisAttachmentBoList = null;
		if(jsonString!=null){
			realHisAttachmentBoList = Lists.newArrayListWithCapacity(10);
			// The parameter holds a JSON object of lists, keyed by row id or by attachment panel.
			Map<String,List<Map<String,Object>>> hisAttachmentBoMap = SerializationUtils.fromJsonString(jsonString,Map.class);
			List<Map<String,Object>> hisAttachmentBoList = hisAttachmentBoMap.values().stream().filter(Objects::nonNull)
					.flatMap(List::stream).collect(Collectors.toList());
			// On a conversion error the exception is logged and the bos converted so far are
			// returned.
			try {
				for(Map<String,Object> map : hisAttachmentBoList){
					HisAttachmentBo bo = new HisAttachmentBo();
					HRObjectUtils.transMapBean(map, bo);
					realHisAttachmentBoList.add(bo);
				}
			}catch (Exception e){
				LOGGER.error(e);
			}
		}
		return realHisAttachmentBoList;
	}

	/**
	 * 还原附件信息对象
	 * @param jsonString 参数数据结构
	 * @return 附件信息
	 */
	public static Map<Long,List<HisAttachmentBo>> buildHisAttachmentBoList(String jsonString){
		// Empty input yields null, while parse results of every kind yield a map.
		if(HRStringUtils.isEmpty(jsonString)){
			return null;
		}
		Map<String,List<Map<String,Object>>> hisAttachmentBoMap = SerializationUtils.fromJsonString(jsonString,Map.class);
		Map<Long, List<HisAttachmentBo>> mapHisAttachment = new HashMap<>(16);
		try {
			HisAttachmentBo hisAttachmentBo;
			List<HisAttachmentBo> realHisAttachmentBoList;
			// For non-null lists the key is ignored and each bo is filed under its own id. A null
			// list marks its key, parsed as Long, as a row with no attachments. For example,
			// {"1001":null,"1002":[{id:1002,...}]} gives {1001=null, 1002=[bo]}.
			for(Map.Entry<String,List<Map<String,Object>>> hisAttachmentBoEntry : hisAttachmentBoMap.entrySet()){
				if(hisAttachmentBoEntry.getValue() != null) {
					for (Map<String, Object> map : hisAttachmentBoEntry.getValue()) {
						hisAttachmentBo = new HisAttachmentBo();
						HRObjectUtils.transMapBean(map, hisAttachmentBo);
						realHisAttachmentBoList = mapHisAttachment.get(hisAttachmentBo.getId());
						// A row already marked null gets a new list when a later entry carries a
						// bo for the same id, replacing the null marker.
						if (CollectionUtils.isEmpty(realHisAttachmentBoList)) {
							realHisAttachmentBoList = new ArrayList<>(16);
							mapHisAttachment.put(hisAttachmentBo.getId(), realHisAttachmentBoList);
						}
						realHisAttachmentBoList.add(hisAttachmentBo);
					}
				}else if(hisAttachmentBoEntry.getKey()!=null) {
					Long key = Long.valueOf(hisAttachmentBoEntry.getKey());
					mapHisAttachment.put(key,null);
				}
			}
		}catch (Exception ex){
			LOGGER.error(ex);
		}
		return mapHisAttachment;
	}

	/**
	 * 删除当前数据行附件数据
	 * @param dataEntity 单据数据
	 */
	public static void deleteCurDyAttachments(DynamicObject dataEntity){
		if(dataEntity == null){
			return;
		}
		DynamicObject[] curDataCol = {dataEntity};
		// Stored attachments are fetched by querying the attachment table for this row and entity;
		// each is then removed by uid.
		List<Map<String,Object>> oldAttachments = generateAttachmentMap(curDataCol);
		if(oldAttachments == null){
			return;
		}
		oldAttachments.forEach(attachmentMaps -> oldAttachments.forEach(oldAttachment ->
				AttachmentServiceHelper.remove(dataEntity.getDataEntityType().getName(),dataEntity.getPkValue(),oldAttachment.get("uid"))));
	}

	/**
	 * 新增数据行附件数据
	 * @param jsonString 附件信息
	 * @param existId 原始数据行附件id（来源id）
	 * @param copyId 当前操作数据行的附件id（目标id）
	 * @param formId 引用的附件所在单据的编码
	 */
	public static void addDyAttachments(String jsonString,long existId,long copyId,String formId){
		Map<Long,List<HisAttachmentBo>> attachmentListMap = buildHisAttachmentBoList(jsonString);
		if(attachmentListMap == null){
			return;
		}
		// Bos stored under existId are copied to copyId with fresh uids and no remove flag.
		List<HisAttachmentBo> hisAttachmentBos = attachmentListMap.get(existId);
		if(hisAttachmentBos!=null && !hisAttachmentBos.isEmpty()){
			List<HisAttachmentBo> relHisAttachmentBos = copyAttachments(copyId,formId,hisAttachmentBos);
			if(!CollectionUtils.isEmpty(relHisAttachmentBos)){
				attachmentListMap.put(copyId,relHisAttachmentBos);
			}
		}
		// Every entry is uploaded, including existId's own bos, and each value must be a non-null
		// list because it is iterated directly.
		attachmentListMap.forEach((id,hisAttachmentBoList) -> hisAttachmentBoList.forEach(bo-> AttachmentServiceHelper.upload(bo.getEntityNumber(), id,bo.getAttachKey(),bo.getAttachments())));
	}

	public static Map<Long, List<HisAttachmentBo>> processAttachment(List<HisAttachmentSourceIdBo> hisAttachmentSourceIdBoList,
																	 Map<Long, List<HisAttachmentBo>> mapHisAttachmentBos, String entityNumber) {
		// A null list yields null; a null map is replaced by a new one.
		if(hisAttachmentSourceIdBoList == null){
			return null;
		}
		if(mapHisAttachmentBos==null){
			mapHisAttachmentBos = new HashMap<>(8);
		}
		Set<Long> sourceIdSet = Sets.newHashSetWithExpectedSize(hisAttachmentSourceIdBoList.size());
		Set<Long> curIdSet = Sets.newHashSetWithExpectedSize(hisAttachmentSourceIdBoList.size());
		for (HisAttachmentSourceIdBo hisAttachmentSourceIdBo : hisAttachmentSourceIdBoList) {
			Long id = hisAttachmentSourceIdBo.getId();
			Long sourceId = hisAttachmentSourceIdBo.getSourceId();
			sourceIdSet.add(sourceId);
			curIdSet.add(id);

			// isFirstVersion标记第一版次的情况，此时不查询来源附件
			boolean isFirstVersion = hisAttachmentSourceIdBo.isFirstVersion();

			// Bos already supplied for the source row take precedence over querying the table.
			List<HisAttachmentBo> hisAttachmentBoList = mapHisAttachmentBos.get(sourceId);

			if (!CollectionUtils.isEmpty(hisAttachmentBoList)) {
				// Copies carry remove=true, so uploading them clears the target panel first.
				List<HisAttachmentBo> copyAttachBos = copyAttachments(id,entityNumber,hisAttachmentBoList, true);
				mapHisAttachmentBos.put(id, copyAttachBos);
			}else {
				// On the first version, with no supplied bos, nothing is stored for the row.
				if (!isFirstVersion) {
					Set<Object> idSet = new HashSet<>();
					String strSourceId = String.valueOf(sourceId);
					idSet.add(strSourceId);
					List<Map<String, Object>> attachMapList = generateAttachmentMapById(idSet, entityNumber);
					// 查询结果为空时，当前行附件置空
					if(CollectionUtils.isEmpty(attachMapList)){
						// A null value marks the row so that later handlers drop it or delete its
						// attachments.
						mapHisAttachmentBos.put(id, null);
						continue;
					}
					// Only bos whose key ends with "-" plus the source id are kept from the query
					// result.
					hisAttachmentBoList = transAttachmentsInfoToList(attachMapList, entityNumber, strSourceId);
					if (!CollectionUtils.isEmpty(hisAttachmentBoList)) {
						List<HisAttachmentBo> copyAttachBos = copyAttachments(id, entityNumber, hisAttachmentBoList, true);
						mapHisAttachmentBos.put(id, copyAttachBos);
					}
				}
			}
		}

		// 只保留当前操作行附件信息
		for (Long sourceId : sourceIdSet) {
			// Sources are removed last so a row whose id equals another row's source is still
			// copied from the original first; such a row keeps its own attachments.
			if (!curIdSet.contains(sourceId)) {
				mapHisAttachmentBos.remove(sourceId);
			}
		}
		return mapHisAttachmentBos;
	}

	public static Map<Long, List<HisAttachmentBo>> processAttachment(List<HisAttachmentSourceIdBo> hisAttachmentSourceIdBoList,
																	 String entityNumber) {
		// Starts from an empty map, so all source attachments come from the table.
		return processAttachment(hisAttachmentSourceIdBoList,null,entityNumber);
	}

	/**
	 * 操作执行后附件处理方法入口
	 */
	public static void afterOpHandleAttachment(String entityId,OperateOption operateOption){
		// 存储原生his页面的附件数据
		String opHisAttachmentStr = operateOption.getVariableValue("opHisAttachments", null);
		if(HRStringUtils.isEmpty(opHisAttachmentStr)){
			return ;
		}

		// Rows mapped to null in the JSON remain as null entries here and are handled first.
		Map<Long, List<HisAttachmentBo>> mapHisAttachmentBos = buildHisAttachmentBoList(opHisAttachmentStr);
		if(mapHisAttachmentBos == null){
			return;
		}
		// 有删除标记时，删除附件数据为null的数据行的附件
		String attachDeleteFlagStr = operateOption.getVariableValue("attachDeleteFlag", null);

		// Only when attachDeleteFlag is set are all attachments of a null-mapped row removed for
		// entityId; otherwise such rows are simply dropped.
		if(HRStringUtils.isNotEmpty(attachDeleteFlagStr)){
			mapHisAttachmentBos.forEach((id,hisAttachmentBos) -> {
				if(hisAttachmentBos == null){
					AttachmentServiceHelper.remove(entityId,id);
				}
			});
		}
		// Null entries must be removed before the loop below, which iterates each list directly.
		mapHisAttachmentBos.entrySet().removeIf(entry -> entry.getValue() == null);

		mapHisAttachmentBos.forEach((id,hisAttachmentBos) -> hisAttachmentBos.forEach(bo -> {
			// A remove-flagged bo first has the stored attachments of its panel fetched and
			// removed, so the upload replaces rather than adds.
			if(bo.isRemove()){
				List<Map<String,Object>> oldAttachments = AttachmentServiceHelper.getAttachments(bo.getEntityNumber(), id, bo.getAttachKey());
				oldAttachments.forEach(attachmentMaps -> oldAttachments.forEach(oldAttachment ->
						AttachmentServiceHelper.remove(bo.getEntityNumber(),bo.getId(),oldAttachment.get("uid"))));
			}
			// The map key, not the bo's id, is the row the attachments are uploaded to.
			AttachmentServiceHelper.upload(bo.getEntityNumber(), id,bo.getAttachKey(),bo.getAttachments());
		}));
	}

	/**
	 * 改派附件处理
	 * @param operateOption
	 */
	public static void uploadReviseAttachment(OperateOption operateOption) {
		// Bill attachments and other attachments arrive in separate variables and are processed
		// one after the other by the same routine.
		String entityNumber = operateOption.getVariableValue("entityNumber", null);
		String attachmentStr = operateOption.getVariableValue("revise_attachmentInfo", null);
		String persionalAttachmentStr = operateOption.getVariableValue("revise_persional_attachmentInfo", null);

		//单据附件
		deleteAndUpload(entityNumber,attachmentStr);

		//其他附件
		deleteAndUpload(entityNumber,persionalAttachmentStr);
	}

	/**
	 * 删除附件并上传改派附件
	 * @param entityNumber
	 * @param attachmentStr
	 */
	private static void deleteAndUpload(String entityNumber, String attachmentStr) {
		// The literal text "null" is treated the same as a missing value.
		if(HRStringUtils.isEmpty(attachmentStr) || HRStringUtils.equals("null",attachmentStr)){
			return ;
		}

		Map<Long, List<HisAttachmentBo>> mapHisAttachmentBos = buildHisAttachmentBoList(attachmentStr);
		if (mapHisAttachmentBos == null){
			return;
		}

		// Here rows mapped to null are only dropped; none of their attachments are deleted.
		mapHisAttachmentBos.entrySet().removeIf(entry -> entry.getValue() == null);

		// As in afterOpHandleAttachment, a remove flag clears the panel before the upload into the
		// row given by the key.
		mapHisAttachmentBos.forEach((id,hisAttachmentBos) -> hisAttachmentBos.forEach(bo -> {
			if(bo.isRemove()){
				//若isRemove为true先删除旧的附件
				List<Map<String,Object>> oldAttachments = AttachmentServiceHelper.getAttachments(bo.getEntityNumber(), id, bo.getAttachKey());
				oldAttachments.forEach(attachmentMaps -> oldAttachments.forEach(oldAttachment ->
						AttachmentServiceHelper.remove(bo.getEntityNumber(),bo.getId(),oldAttachment.get("uid"))));
			}
			AttachmentServiceHelper.upload(bo.getEntityNumber(), id,bo.getAttachKey(),bo.getAttachments());
		}));
	}

	/**
	 * All three checks return without side effects when data, map or entity number is missing.
	 */
	public static void uploadAttachmentMap(HisAttachmentDataBo hisAttachmentDataBo) {
		if(hisAttachmentDataBo == null){
			return;
		}
		Map<Long,List<HisAttachmentBo>> mapHisAttachmentBos = hisAttachmentDataBo.getMapHisAttachmentBos();
		if (mapHisAttachmentBos == null){
			return;
		}
		String entityNumber = hisAttachmentDataBo.getEntityNumber();
		if(StringUtils.isEmpty(entityNumber)){
			return;
		}
		// 处理附件数据为null的情况
		mapHisAttachmentBos.forEach((id,hisAttachmentBos) -> {
			if(hisAttachmentBos == null){
				AttachmentServiceHelper.remove(entityNumber,id);
			}
		});
		// Dropping those rows before the loop keeps the direct iteration below free of null lists.
		mapHisAttachmentBos.entrySet().removeIf(entry -> entry.getValue() == null);
		mapHisAttachmentBos.forEach((id,hisAttachmentBos) -> hisAttachmentBos.forEach(bo -> {
			if(bo.isRemove()){
				//若isRemove为true先删除旧的附件
				List<Map<String,Object>> oldAttachments = AttachmentServiceHelper.getAttachments(bo.getEntityNumber(), id, bo.getAttachKey());
				oldAttachments.forEach(attachmentMaps -> oldAttachments.forEach(oldAttachment ->
						AttachmentServiceHelper.remove(bo.getEntityNumber(),bo.getId(),oldAttachment.get("uid"))));
			}
			AttachmentServiceHelper.upload(bo.getEntityNumber(), id,bo.getAttachKey(),bo.getAttachments());
		}));
	}
}
