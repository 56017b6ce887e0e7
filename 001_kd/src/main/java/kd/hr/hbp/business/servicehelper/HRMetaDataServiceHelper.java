/*
 * Reads form metadata records and entity metadata for an entity number inside a business app. The
 * methods chain together. The form metadata id is found in bos_formmeta by number and app id, and
 * MetadataDao reads the entity metadata for that id. Its root entity is taken next, and when that
 * root is a QueryEntity its select fields are returned. Each step in the chain turns a missing or
 * mismatched result into null, an empty string or an empty list.
 */
package kd.hr.hbp.business.servicehelper;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.mulentities.QuerySelectField;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.QueryEntity;
import kd.bos.orm.query.QFilter;

/**
 * 实体的元数据服务类
 *
 */
public class HRMetaDataServiceHelper {
	
	/**
	 * Shared helpers for the form metadata and business app tables, created once when the class
	 * loads.
	 */
	public static final HRBaseServiceHelper FORMMETA_SERVICE_HELPER = new HRBaseServiceHelper("bos_formmeta");
	public static final HRBaseServiceHelper BIZAPP_SERVICE_HELPER = new HRBaseServiceHelper("bos_devportal_bizapp");
	
	/**
	 * Columns returned by getFormMeta; getFormMetaId reads only the id.
	 */
	public static final String FORMMETA_SELECT_FIELDS = "id,number,istemplate,modeltype,inheritpath,basedatafield,parentid,type,version,createdate,modifydate,modifierid,masterid,bizappid,isv,industry,isextended,enabled";
	
	/**
	 * 获取页面元数据响应的配置信息
	 * @param entityNum
	 * @param bizAppId
	 * @return
	 */
	public static DynamicObject getFormMeta(String entityNum, String bizAppId){
		// Both number and bizappid must match; when no row matches, the result is whatever
		// queryOne returns for that case.
		return FORMMETA_SERVICE_HELPER.queryOne(FORMMETA_SELECT_FIELDS, new QFilter[] {new QFilter("number", "=", entityNum),new QFilter("bizappid", "=", bizAppId)});
	}
	
	/**
	 * 获取页面元数据id
	 * @param entityNum
	 * @param bizAppId
	 * @return
	 */
	public static String getFormMetaId(String entityNum, String bizAppId){
		// Uses queryOriginalOne rather than queryOne; an absent row gives an empty string instead
		// of null.
		DynamicObject formMeta = FORMMETA_SERVICE_HELPER.queryOriginalOne("id", new QFilter[] {new QFilter("number", "=", entityNum),new QFilter("bizappid", "=", bizAppId)});
		return formMeta == null ? "" : formMeta.getString("id");
	}
	
	/**
	 * 获取应用Id
	 * @param bizAppNum
	 * @return
	 */
	public static String getBizAppId(String bizAppNum){
		// An app number with no matching row gives an empty string.
		DynamicObject bizApp = BIZAPP_SERVICE_HELPER.queryOriginalOne("id", new QFilter[] {new QFilter("number", "=", bizAppNum)});
		return bizApp == null ? "" : bizApp.getString("id");
	}
	
	/**
	 * 获取实体元数据
	 * @param entityNum
	 * @param bizAppId
	 * @return
	 */
	public static EntityMetadata getEntityMetadata(String entityNum, String bizAppId){
		// When no form matches, the empty id is passed on to readMeta; any result that is not
		// EntityMetadata becomes null.
		AbstractMetadata abstractMetadata = MetadataDao.readMeta(getFormMetaId(entityNum, bizAppId), MetaCategory.Entity);
		return abstractMetadata instanceof EntityMetadata ? (EntityMetadata)abstractMetadata : null;
	}
	
	/**
	 * 获取实体的主Entity
	 * @param entityNum
	 * @param bizAppId
	 * @return
	 */
	public static MainEntity getMainEntity(String entityNum, String bizAppId){
		EntityMetadata entityMetadata = getEntityMetadata(entityNum, bizAppId);
		// null propagates when no entity metadata was found.
		return entityMetadata == null ? null : entityMetadata.getRootEntity();
	}
	
	/**
	 * 获取实体的查询实体
	 * @param entityNum
	 * @param bizAppId
	 * @return
	 */
	public static QueryEntity getQueryEntity(String entityNum, String bizAppId){
		MainEntity mainEntity = getMainEntity(entityNum, bizAppId);
		// A root entity that is not a QueryEntity, or a null root, yields null.
		return mainEntity instanceof QueryEntity ? (QueryEntity)mainEntity : null;
	}
	
	/**
	 * 获取查询列表字段定义列表
	 * @param entityNum
	 * @param bizAppId
	 * @return
	 */
	public static List<QuerySelectField> listQuerySelectField(String entityNum, String bizAppId){
		QueryEntity queryEntity = getQueryEntity(entityNum, bizAppId);
		// With no query entity, returns a new empty mutable list presized for 16 entries, so
		// callers never get null.
		return queryEntity == null ? Lists.newArrayListWithExpectedSize(16) : queryEntity.getSelectFields();
	}

}
