/*
 * Stores and reads image URL rows for a bill in the entity named by pageId. Each row holds url,
 * attmkey, entityid, billno, a creator id and a creation time. The single-bill upload deletes the
 * bill's existing rows for that entity before inserting, so it replaces them, while the list
 * upload only inserts. Both readers select url and attmkey and group the URLs into lists keyed by
 * attmkey.
 */
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRArrayUtils;

/**
 * @description 配置图片附件工具类
 */
public class HRImageAttachmentHelper {
    /**
     * 图片保存或者更新
     */
    public static void uploadImage(String pageId, Map<String, List<Object>> attmDataMap, Long billId, String entityId) {
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(pageId);
        // Rows are matched on both billno and entityid, so images of other entities for the same
        // bill are kept.
        QFilter qFilter = new QFilter("billno", "=", billId);
        qFilter.and(new QFilter("entityid", "=", entityId));
        // Deleting first makes the call a replace: an empty map removes all of the bill's images
        // for this entity and saves nothing.
        hrBaseServiceHelper.deleteByFilter(new QFilter[]{qFilter});
        DynamicObjectCollection saveDynamicObject = new DynamicObjectCollection();
        for (Map.Entry<String, List<Object>> attm : attmDataMap.entrySet()) {
            String attmKey = attm.getKey();
            for (Object attmUrl : attm.getValue()) {
                // One row is built per URL, so a key with two URLs yields two rows sharing that
                // attmkey. The creator id is the request user id parsed with Long.parseLong, so a
                // non-numeric id throws NumberFormatException.
                DynamicObject emptyImgAttm = hrBaseServiceHelper.generateEmptyDynamicObject();
                emptyImgAttm.set("creatorid", Long.parseLong(RequestContext.get().getUserId()));
                emptyImgAttm.set("createtime", new Date());
                emptyImgAttm.set("url", attmUrl);
                emptyImgAttm.set("entityid", entityId);
                emptyImgAttm.set("billno", billId);
                emptyImgAttm.set("attmkey", attmKey);
                saveDynamicObject.add(emptyImgAttm);
            }
        }
        // Saving is skipped when no rows were built.
        if (!saveDynamicObject.isEmpty()) {
            hrBaseServiceHelper.save(saveDynamicObject);
        }
    }

    /**
     * 列表图片添加或者更新
     */
    public static void uploadImage(String pageId, List<Map<String, Object>> attmDataList,
                                   Map<String, List<String>> imageUrl) {
        // Unlike the other overload, nothing is deleted first, so repeated calls add duplicate
        // rows.
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(pageId);
        DynamicObjectCollection saveDynamicObject = new DynamicObjectCollection();
        for (Map<String, Object> attamData : attmDataList) {
            String attmKey = (String) attamData.get("attmkey");
            // Every attmkey read from the data must have a list in imageUrl; a missing one makes
            // the loop over null throw NullPointerException.
            List<String> imgUrlList = imageUrl.get(attmKey);
            for (String imgUrl : imgUrlList) {
                DynamicObject emptyImgAttm = hrBaseServiceHelper.generateEmptyDynamicObject();
                emptyImgAttm.set("creatorid", Long.parseLong(RequestContext.get().getUserId()));
                emptyImgAttm.set("createtime", new Date());
                // URLs are trimmed here, unlike in the map-based overload. billno takes the data's
                // id value, and entityid takes its entityid value.
                emptyImgAttm.set("url", imgUrl.trim());
                emptyImgAttm.set("entityid", attamData.get("entityid"));
                emptyImgAttm.set("billno", attamData.get("id"));
                emptyImgAttm.set("attmkey", attmKey);
                saveDynamicObject.add(emptyImgAttm);
            }
        }
        if (!saveDynamicObject.isEmpty()) {
            hrBaseServiceHelper.save(saveDynamicObject);
        }
    }

    /**
     * 查询图片
     */
    public static Map<String, List<String>> getImageAttms(String pageId, Long businessKey, String formKey) {
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(pageId);
        QFilter qFilter = new QFilter("billno", "=", businessKey);
        qFilter.and(new QFilter("entityid", "=", formKey));
        // Only url and attmkey are selected, which is all that the grouping below reads.
        DynamicObject[] dynamicObjectArray =
                hrBaseServiceHelper.query("url, attmkey", new QFilter[]{qFilter});
        // No match returns null rather than an empty map.
        if (null != dynamicObjectArray && !HRArrayUtils.isEmpty(dynamicObjectArray)) {
            Map<String, List<String>> returnImgHashMap = new HashMap<String, List<String>>();
            // URLs are grouped by attmkey in query order; rows (a,u1), (b,u2), (a,u3) give a
            // mapped to [u1, u3] and b mapped to [u2].
            for (DynamicObject dynamicObject : dynamicObjectArray) {
                if (returnImgHashMap.containsKey(dynamicObject.get("attmkey"))) {
                    returnImgHashMap.get(dynamicObject.get("attmkey")).add((String) dynamicObject.get("url"));
                } else {
                    returnImgHashMap.put((String) dynamicObject.get("attmkey"), new ArrayList<String>());
                    returnImgHashMap.get(dynamicObject.get("attmkey")).add((String) dynamicObject.get("url"));
                }
            }
            return returnImgHashMap;
        }
        return null;
    }

    /**
     * formKeys must be non-null, since isEmpty is called on it.
     */
    public static Map<String, List<String>> getImageAttms(String pageId, Long businessKey, List<String> formKeys) {
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(pageId);
        QFilter qFilter = new QFilter("billno", "=", businessKey);
        // The bill must match and its entity id be one of the keys. An empty list filters by
        // billno alone.
        if (!formKeys.isEmpty()) {
            qFilter.and(new QFilter("entityid", "in", formKeys));
        }
        DynamicObject[] dynamicObjectArray =
                hrBaseServiceHelper.query("url, attmkey", new QFilter[]{qFilter});
        if (null != dynamicObjectArray && !HRArrayUtils.isEmpty(dynamicObjectArray)) {
            Map<String, List<String>> returnImgMap = new HashMap<String, List<String>>();
            // Grouped as in the single-key overload, so URLs from different entity ids that share
            // an attmkey end up in one list.
            for (DynamicObject dynObj : dynamicObjectArray) {
                if (returnImgMap.containsKey(dynObj.get("attmkey"))) {
                    returnImgMap.get(dynObj.get("attmkey")).add((String) dynObj.get("url"));
                } else {
                    returnImgMap.put((String) dynObj.get("attmkey"), new ArrayList<String>());
                    returnImgMap.get(dynObj.get("attmkey")).add((String) dynObj.get("url"));
                }
            }
            return returnImgMap;
        }
        return null;
    }
}
