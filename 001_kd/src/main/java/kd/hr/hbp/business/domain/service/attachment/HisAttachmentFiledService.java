/*
 * Copies and persists attachment-field data for business entities. persistAttachments stores the
 * primary key, page id and bill number as JSON in the operate option and then passes the objects
 * to the platform attachment operate service. copyNewMulBaseData duplicates a multi-basedata
 * collection, and copyAttachmentField duplicates attachment rows. For each row,
 * copyAttachmentField clones the attachment record, reads its file through getFileInputStream and
 * re-uploads the bytes under a fresh path with saveInputStreamToFileService. It then saves the new
 * attachment records in a separate transaction. Callers share one lazily created instance from
 * getInstance.
 */
package kd.hr.hbp.business.domain.service.attachment;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.fulltext.common.util.CommonUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.svc.attach.IAttachmentFieldModelProxy;
import kd.bos.orm.ORM;
import kd.bos.service.ServiceFactory;
import kd.bos.service.attachment.AttachmentServiceImpl;
import kd.bos.service.attachment.FileItemExt;
import kd.bos.service.attachment.FileSource;
import kd.bos.service.attachment.IAttachmentOperateService;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.util.FileNameUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;

public class HisAttachmentFiledService {
	private static final Log log = LogFactory.getLog(HisAttachmentFiledService.class);
	/**
	 * Characters that replaceSpeSymbol turns into underscores in the file name part of an upload
	 * path.
	 */
	private static final String[] SPECIAL_SYMBOLS = {"%", "=", "+", "&"};
	/**
	 * Volatile is needed for the double-checked locking in getInstance, so other threads never see
	 * a half-constructed instance.
	 */
	private static volatile HisAttachmentFiledService service = null;

	/**
	 * The second null check inside the lock keeps two racing threads from each creating an
	 * instance.
	 */
	public static HisAttachmentFiledService getInstance(){
		if (service == null) {
			synchronized (HisAttachmentFiledService.class) {
				if (service == null) {
					service = new HisAttachmentFiledService();
				}
			}
		}
		return service;
	}


	/**
	 * 持久化附件
	 *
	 * @param operateOption     操作参数
	 * @param entityNumber      实体编码
	 * @param billNo            单据号
	 * @param pageId            页面id
	 * @param pkId              主键id
	 * @param dynamicObjects    业务实体
	 */
	public void persistAttachments(OperateOption operateOption,
													  String entityNumber,
													  String billNo,
													  String pageId,
													  Object pkId,
													  DynamicObject[] dynamicObjects){
		//如果没有附件字段不处理
		IAttachmentFieldModelProxy attachmentFieldModel = ServiceFactory.getService(IAttachmentFieldModelProxy.class);
		// If the entity has no attachment property, the method returns without setting the option
		// or calling the persistence service.
		if(!attachmentFieldModel.checkIfHasAttProp(entityNumber)){
			return;
		}else{
			//有附件字段,才传入AttachmentField
			if(attachmentFieldModel.checkIfHasAttProp(entityNumber)){
				Map<String, Object> attachmentField = new HashMap();
				attachmentField.put("PkId", pkId);
				attachmentField.put("PageId", pageId);
				attachmentField.put("BillNo", billNo);
				// The option variable is set before persistAttachments runs, so the service
				// receives the PkId, PageId and BillNo keys together with the objects.
				operateOption.setVariableValue("AttachmentField", SerializationUtils.toJsonString(attachmentField));
			}
		}

		IAttachmentOperateService attService = ServiceFactory.getService(IAttachmentOperateService.class);
		attService.persistAttachments(operateOption, dynamicObjects);
	}



	public MulBasedataDynamicObjectCollection copyNewMulBaseData(MulBasedataDynamicObjectCollection mulBaseData,
			String pageId) {
		// A null source gives null rather than an empty collection.
		if (mulBaseData == null) {
			return null;
		}
		final DynamicObjectType dynamicObjectType = mulBaseData.getDynamicObjectType();
		// The copy has the same type and parent as the source but starts empty.
		final MulBasedataDynamicObjectCollection newMulBaseData = new MulBasedataDynamicObjectCollection(
				mulBaseData.getDynamicObjectType(), mulBaseData.getParent());

		// The platform attachment copy is used only for bd_attachment collections with a non-empty
		// pageId; every other case copies each row's fields into a new row.
		if (getInstance().isAttachField(dynamicObjectType) && StringUtils.isNotEmpty(pageId)) {
			final AttachmentServiceImpl attachmentService = new AttachmentServiceImpl();
			attachmentService.copyAttachmentField(mulBaseData, newMulBaseData, pageId);
		} else {
			mulBaseData.forEach(mulBaseDatum -> {
				final DynamicObject newMulBasedataNum = newMulBaseData.addNew();
				HRDynamicObjectUtils.copy(mulBaseDatum, newMulBasedataNum);
			});
		}

		return newMulBaseData;
	}
	/**
	 * Returns true only when the "fbasedataid" property is a BasedataProp whose base entity is
	 * bd_attachment; a missing property fails the instanceof test and gives false.
	 */
	public  boolean isAttachField(final DynamicObjectType dynamicObjectType){
		DynamicProperty property = dynamicObjectType.getProperty("fbasedataid");
		if (property instanceof BasedataProp) {
			String baseEntityId = ((BasedataProp)property).getBaseEntityId();
			return  "bd_attachment".equals(baseEntityId);
		}
		return false;
	}

	/**
	 * 复制附件
	 * @param oldDynObjColl  copyFrom 的子表动态对象集合 包含附件字段
	 * @param newDynObjColl  copyTo 的子表动态对象集合
	 */
	public void copyAttachmentField(DynamicObjectCollection oldDynObjColl,
                                    DynamicObjectCollection newDynObjColl) {
		log.info("oldDynObjColl:"+SerializationUtils.toJsonString(oldDynObjColl));
		log.info("newDynObjColl:"+SerializationUtils.toJsonString(newDynObjColl));
		final int count = oldDynObjColl.size();
		List<DynamicObject> copyAttFiledList = new ArrayList(10);
		log.info("before_genLongIds" +System.currentTimeMillis());
		// One id is reserved per source row before the loop, so genLongIds[i] belongs to row i and
		// serves as both the new attachment's key and the file-service key.
		long[] genLongIds = ORM.create().genLongIds("bd_attachment", count);
		log.info("after_genLongIds" +System.currentTimeMillis());
		for (int i = 0; i < count; i++) {
			DynamicObject oldDynObj = oldDynObjColl.get(i);
			// clone dynobj
			//需要克隆附件字段
			log.info("before_OrmUtils.clone1" +System.currentTimeMillis());
			DynamicObject copyDynObj = (DynamicObject)OrmUtils.clone(oldDynObj, false, true);
			log.info("after_OrmUtils.clone1" +System.currentTimeMillis());
			// The clone is marked dirty so that a later save treats it as changed data.
			copyDynObj.getDataEntityState().setDirty(true);

			// 获取附件数据 需要克隆并上传到附件服务器,
			DynamicObject attachmentField = copyDynObj.getDynamicObject("fbasedataid");
			// A row is added to newDynObjColl only when a new attachment was built, so the target
			// can end up shorter than the source.
			DynamicObject attachment = getNewAttachDynamicObject(genLongIds[i], attachmentField);
			if (attachment != null) {
				copyAttFiledList.add(attachment);
				// Points the copied row at the new attachment record instead of the original one.
				copyDynObj.set("fbasedataid_id", genLongIds[i]);
				newDynObjColl.add(copyDynObj);
			}
		}
		if (!copyAttFiledList.isEmpty()) {
			// requiresNew commits the attachment records separately from any surrounding
			// transaction; on failure the handle is marked for rollback and the exception is
			// rethrown, and close runs in every case.
			TXHandle required = TX.requiresNew();
			try {
				log.info("before_ORM.create().save ," + System.currentTimeMillis());
				ORM.create().save(copyAttFiledList.toArray(new DynamicObject[0]));
				log.info("after_ORM.create().save ," + System.currentTimeMillis());
			} catch (Exception exception) {
				required.markRollback();
				log.info("copy_error_is_{}",CommonUtil.getStackTrace(exception));
				throw exception;
			} finally {
				required.close();
			}
		}
		log.info("newDynObjColl2:"+SerializationUtils.toJsonString(newDynObjColl));
	}


	private DynamicObject getNewAttachDynamicObject(long genLongId, DynamicObject attachmentField) {
		// The file is uploaded before any field is changed; a null path discards this clone.
		DynamicObject attachment = (DynamicObject) OrmUtils.clone(attachmentField, false, true);
		log.info("after_OrmUtils.clone2" +System.currentTimeMillis());
		String newPath = getPath(genLongId, attachmentField);

		// The compression limit is compared in kilobytes: with a limit of 500 and a size of 800000
		// bytes, 800000 > 512000, so size becomes 512000.
		final long compressPicSize = AttachmentServiceHelper.getCompressPicSize();
		if (newPath == null) {
			return null;
		}
		log.info("after fileService.upload ," + System.currentTimeMillis());
		attachment.set("url", newPath);
		attachment.set("id", genLongId);
		attachment.set("number", UUID.randomUUID());
		attachment.set("uid", AttachmentServiceHelper.generateUid());
		attachment.set("status", "B");
		attachment.set("tempfile", "1");
		String name = attachment.getString("name");
		// 46 is the code of '.', so "a.b.png" gives "png"; a name with no dot gives the whole
		// name, because lastIndexOf returns -1.
		String extName = name != null ? name.substring(name.lastIndexOf(46) + 1) : "";
		// This is a substring test on the comma list, so any extension that appears inside the
		// list, including an empty one, counts as an image.
		if ("jpg,jpeg,png,gif,bmp,tiff,tga,ico,dib,rle,emf,jpe,jfif,pcx,dcx,pic,tif,wmf"
				.contains(extName.toLowerCase()) && compressPicSize != 0L) {
			if (attachment.getLong("size") > compressPicSize * 1024L) {
				attachment.set("size", compressPicSize * 1024L);
			}
		}
		return attachment;

	}

	/**
	 * 上传文件到服务器
	 * @param genLongId      主键Id
	 * @param attachmentField 附件数据
	 * @return 文件上传后新的存放地址   出现异常时抛出KDBizException
	 */
	private String getPath(long genLongId,DynamicObject attachmentField) {
		// The decoded path is used only in the error message; getFileInputStream decodes the url
		// again for the actual read.
		String path = attachmentField.getString("url");
		log.info("getPath_start = " + path);
		try {
			path = URLDecoder.decode(path, "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			log.warn("path_analysis_error" + path);
		}
		// try-with-resources closes the source stream after the upload, and any failure, upload
		// errors included, becomes a KDBizException.
		try (InputStream in = getFileInputStream(attachmentField)) {
			return this.saveInputStreamToFileService(in, genLongId, attachmentField.getString("name"));
		} catch (Exception e) {
			log.error("inputStream_get_error", e);
			throw new KDBizException("inputStream_get_error_;path = "+path);
		}

	}

	public String saveInputStreamToFileService(InputStream originalInputStream, Object AttPk, String fileName) {
		FileService service = FileServiceFactory.getAttachmentFileService();
		String tenantId = RequestContext.get().getTenantId();
		String accountId = RequestContext.get().getAccountId();
		String uuid = UUID.randomUUID().toString().replace("-", "");
		// The path combines tenant, account, key and a random uuid folder, so repeated copies of
		// the same name never collide; only this path is sanitized, and the item keeps the
		// original name.
		String path = FileNameUtils.getAttachmentFileName(tenantId, accountId, AttPk,
				uuid + "/" + replaceSpeSymbol(fileName));
		FileItemExt fileItem = new FileItemExt(fileName, path, originalInputStream);
		fileItem.setSource(FileSource.ATTACHMENT_FIELD);
		fileItem.setComputeDigest(true);
		fileItem.setCreateNewFileWhenExists(true);
		String url = "";
		long compressPicSize = 0L;
		// The last dot segment is taken as the type, so "x.tar.gz" gives "gz".
		String[] splits = fileName.trim().split("\\.");
		String fileType = splits[splits.length - 1];
		int fileSize = 0;
		try {
			InputStream inputStream = fileItem.getInputStream();
			// available() reports the bytes readable without blocking, divided down to whole
			// kilobytes: 1500 bytes gives 1.
			fileSize = inputStream.available() / 1024;
		} catch (IOException e) {
			log.error(e);
		}
		if ("jpg,jpeg,png,gif,bmp,tiff,tga,ico,dib,rle,emf,jpe,jfif,pcx,dcx,pic,tif,wmf"
				.contains(fileType.toLowerCase())) {
			compressPicSize = AttachmentServiceHelper.getCompressPicSize();
		}
		// Compressed upload happens only for image types with a non-zero limit and a larger size,
		// e.g. limit 200 and size 350 calls compressPicUpload.
		if (compressPicSize != 0 && fileSize > compressPicSize) {
			url = service.compressPicUpload(fileItem, compressPicSize);
		} else {
			url = service.upload(fileItem);
		}
		return url;
	}

	/**
	 * Example: "a+b=c.txt" becomes "a_b_c.txt".
	 */
	private String replaceSpeSymbol(String text) {
		for (String specialSymbol : SPECIAL_SYMBOLS) {
			if (text.contains(specialSymbol)) {
				text = text.replace(specialSymbol, "_");
			}
		}
		return text;
	}

	/**
	 * 获取附件的byte流
	 * @param attachmentField 附件数据
	 * @return 附件字节流
	 */
	private InputStream getFileInputStream(DynamicObject attachmentField) {

		String path = attachmentField.getString("url");
		log.info("getPath_start = " + path);

		try {
			// Decoding turns escapes such as %2F into plain characters, so the contains checks
			// below match.
			path = URLDecoder.decode(path, "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			log.warn("path_analysis_error_{}", path);
		}
		// Temporary upload urls are read from the temp-file cache; any other url goes through the
		// attachment file service.
		if (path.contains("tempfile/download.do")) {
			TempFileCache downLoad = CacheFactory.getCommonCacheFactory().getTempFileCache();
			return downLoad.getInputStream(path);
		} else {
			path = FileServiceFactory.getAttachmentFileService().getFileServiceExt().getRealPath(path);
			// Keeps only the part after the download prefix and then collapses leading double
			// slashes: "///x" becomes "//x" and then "/x".
			if (path.contains("download.do?path=")) {
				path = path.split("download.do\\?path=")[1];
				while (true) {
					if (!path.startsWith("//")) {
						break;
					}
					path = path.replaceFirst("//", "/");
				}
			}

			log.info("after_getRealPath = " + path);
			// A blank path or one without '/' returns null instead of a stream.
			if (!StringUtils.isBlank(path) && path.contains("/")) {
				log.info("before_fileService_getInputStream_path = " + path + " ," + System.currentTimeMillis());
				InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(path);
				log.info("after_fileService_getInputStream_path = " + path + " ," + System.currentTimeMillis());
				return in;
			}
			return null;

		}
	}


}
