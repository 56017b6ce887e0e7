/*
 * Reads relate-panel settings for one entity type from the "hbp" app cache and fills that cache
 * from the database when an entry is missing. Each cache key is RELATEPAGE_PRE, then the entity
 * type id, then a Lang name, and each value is a JSON list of RelatePageInfo. A miss triggers one
 * query that builds and stores the list for every Lang, after which the current language's entry
 * is read again. getRelatePageInfoList then narrows the list to pages the current user may view,
 * while getRelatePageInfo looks up one setting without that check. clearHRRelatePanelSetMap
 * removes the entries of all languages so the next read reloads them.
 */
package kd.hr.hbp.business.service.rp;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormMetadataCache;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.util.HRStringUtils;

import org.jetbrains.annotations.NotNull;

/**
 * 获取关联面板信息
 */
public class HRRelatePanelSetFactory {
    // 应用ID
    private static String APPID_HBP = "hbp";

    // 缓存键前缀
    private static String RELATEPAGE_PRE = "relatePage_";

    private static final Log logger = LogFactory.getLog(HRRelatePanelSetFactory.class);

    // 获取关联页面信息
    public static List<RelatePageInfo> getRelatePageInfoList(String relateEntityTypeId) {

        // Passes true, so the cached list is passed through dealPermission before it is returned.
        return getRelatePageInfosNoPerm(relateEntityTypeId, true);
    }

    /**
     * Returns the list for the request's language and never returns null. A cache read that throws
     * is only logged and treated as a miss. An entry that is empty or "[]" makes the code rebuild
     * every language's entry and read again. If the entry is still empty, an empty list is
     * returned. isPerm decides whether permission filtering runs.
     */
    @NotNull
    private static List<RelatePageInfo> getRelatePageInfosNoPerm(String relateEntityTypeId, boolean isPerm) {
        // 当前语言
        String lang = RequestContext.get().getLang().name();

        // 先查找缓存、若缓存中无数据，则查询并缓存
        String cacheKey = RELATEPAGE_PRE + relateEntityTypeId + lang;
        // 先获取缓存数据   获取关联面板列表
        String jsonString = "";
        try {
            jsonString = HRAppCache.get(APPID_HBP).get(cacheKey, String.class);
        } catch (Exception ex) {
            logger.error("Cache Data Failed：" + ex);
        }

        List<RelatePageInfo> relatePageList = new ArrayList<>();
        // An entity type with no enabled settings is cached as "[]". That value counts as a miss
        // here, so every call for such a type queries the database again.
        if (HRStringUtils.isEmpty(jsonString) || HRStringUtils.equalsIgnoreCase(jsonString, "[]")) {
            // 初始化缓存
            initPageSetMapByEntityType(relateEntityTypeId);

            // This second read is not inside the try, so an exception from the cache here reaches
            // the caller.
            jsonString = HRAppCache.get(APPID_HBP).get(cacheKey, String.class);

        }

        if (HRStringUtils.isEmpty(jsonString)) {
            return relatePageList;
        }

        relatePageList = SerializationUtils.fromJsonStringToList(jsonString, RelatePageInfo.class);
        if (isPerm) {
            return dealPermission(relatePageList);
        }
        return relatePageList;
    }

    /**
     * 页面权限过滤
     */
    private static List<RelatePageInfo> dealPermission(List<RelatePageInfo> pageInfoList) {
        // Keeps the input order. A page survives only if a matching hbss_relatepanelset row is
        // found, that row has an app id, the page's form config gives an entity type id, and the
        // current user has view permission on that pair. Pages with no matching row are dropped.
        List<RelatePageInfo> newRelateList = Lists.newArrayListWithCapacity(pageInfoList.size());
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_relatepanelset");
        // pageNumber holds the form id taken from "pageinfo_id", so the query is limited to rows
        // that point at the cached pages' forms.
        DynamicObject[] relatePanels = serviceHelper.query("appid,pageinfo,number", new QFilter[]{new QFilter("pageinfo.id", "in", pageInfoList.stream().map(RelatePageInfo::getPageNumber).collect(Collectors.toList()))});
        for (RelatePageInfo relatePageInfo : pageInfoList
        ) {
            for (DynamicObject relatePanel : relatePanels) {
                // The match ignores case because cached numbers are upper-cased. Only the first row
                // with the number is used.
                if (HRStringUtils.equalsIgnoreCase(relatePageInfo.getNumber(), relatePanel.getString("number"))) {
                    String appId = relatePanel.getString("appid.id");
                    // The permission check uses the entity type id from the page's form
                    // configuration, not the relate-panel setting's own entity type.
                    String entitytypNumber = FormMetadataCache.getFormConfig(relatePageInfo.getPageNumber()).getEntityTypeId();
                    if (logger.isInfoEnabled()) {
                        logger.info("appId:" + appId + "entitytypNumber:" + entitytypNumber);
                    }
                    if (appId != null && entitytypNumber != null) {
                        // The user id from the request context is parsed as a long; a non-numeric
                        // id throws NumberFormatException.
                        boolean harelatePageInfoshPerm = PermissionServiceHelper.hasViewPermission(Long.parseLong(RequestContext.get().getUserId()), appId, entitytypNumber);
                        if (harelatePageInfoshPerm) {
                            newRelateList.add(relatePageInfo);
                        }
                    }
                    // Stops at the first matching row even when the permission is denied or an id
                    // is null. That page is then simply left out.
                    break;
                }
            }

        }
        return newRelateList;
    }

    /**
     * 根据实体ID加载关联面板的的数据包装成map再存放在缓存中
     *
     * @param relateEntityTypeId 实体对象id
     */
    private static void initPageSetMapByEntityType(String relateEntityTypeId) {

        // The class lock lets one loader run at a time. The cache is not checked again inside the
        // lock, so each thread that waited still runs its own query.
        synchronized (HRRelatePanelSetFactory.class) {
            Map<String, List<RelatePageInfo>> pageMap = queryRelatePageInfoList(relateEntityTypeId);

            // 放入缓存
            pageMap.entrySet().stream().forEach(entry -> {
                // One entry is written per Lang, and an empty list is stored as "[]".
                HRAppCache.get(APPID_HBP).put(entry.getKey(), SerializationUtils.toJsonString(entry.getValue()));
            });
        }
    }

    /**
     * 更新关联信息设置，清理缓存
     * relateEntityTypeId-实体对象id
     */
    public static void clearHRRelatePanelSetMap(String relateEntityTypeId) {

        // The Lang values are walked in the same order and with the same key format that
        // queryRelatePageInfoList uses when writing.
        IHRAppCache appCache = HRAppCache.get(APPID_HBP);
        Lang[] langs = Lang.values();

        String cachePre = RELATEPAGE_PRE + relateEntityTypeId;

        for (int i = 0; i < langs.length; i++) {
            Lang tempLang = langs[i];
            // Built from Lang.name(), the same way the read and queryRelatePageInfoList build their keys.
            String cacheKey = new StringBuilder(cachePre).append(tempLang.name()).toString();
            String relatePageJson = appCache.get(cacheKey, String.class);
            // Only non-empty entries are removed. An empty entry is already treated as a miss by
            // the read path.
            if (HRStringUtils.isNotEmpty(relatePageJson)) {
                appCache.remove(cacheKey);
            }
        }
    }

    /**
     * 查询单据的关联面板设置数据,不区分应用，既处理无权限数据
     *
     * @return 返回map，key为缓存键，value为该语言下的关联页面列表
     */
    public static Map<String, List<RelatePageInfo>> queryRelatePageInfoList(String relateEntityTypeId) {
        // "multilanguagetext", read below, is not in this list; it comes with the "name" field's
        // locale data.
        String selectFields = "number"
                + ",entitytype.id"
                + ",pageinfo"
                + ",name"
                + ",pagetype"
                + ",mainPropName"
                + ",filterCondition"
                + ",enable"
                + ",status";
        // relateEntityTypeId must be numeric, otherwise Long.valueOf throws NumberFormatException
        // before any query runs.
        Long relateEntityTypeLongId = Long.valueOf(relateEntityTypeId);
        QFilter typeFilter = new QFilter("entitytype.id",
                "=", relateEntityTypeLongId);
        // Only settings that are enabled and in status "C" are loaded.
        typeFilter.and("enable", "=", "1");
        typeFilter.and("status", "=", "C");

        QFilter[] filterArray = {typeFilter};
        // Rows are sorted by index and then by number, and every language list keeps that order.
        String order = "index" + ","
                + "number";

        DynamicObject[] pageSetColl = BusinessDataServiceHelper.load("hbss_relatepanelset",
                selectFields, filterArray, order);

        // 根据语言获取分开数据
        Lang[] langs = Lang.values();
        Map<String, List<RelatePageInfo>> pageMap = new HashMap<String, List<RelatePageInfo>>(16);
        String cachePre = RELATEPAGE_PRE + relateEntityTypeId;

        // Each Lang gets its own list under its own cache key, so the returned map has one entry
        // per Lang.
        for (int i = 0; i < langs.length; i++) {
            List<RelatePageInfo> pageList = new ArrayList<>();
            String tempLang = langs[i].name();
            String cacheKey = new StringBuilder(cachePre).append(tempLang).toString();

            for (int j = 0; j < pageSetColl.length; j++) {
                DynamicObject pageDynObj = pageSetColl[j];
                LocaleDynamicObjectCollection localeColl = (LocaleDynamicObjectCollection) pageDynObj.get("multilanguagetext");
                // 设置名称，设置为每行语言的值
                addPageList(pageList, tempLang, pageDynObj, localeColl);
            }

            // 若名称为空，则设置主语言的名称  没翻译信息 用主数据
            if (pageList.size() == 0) {
                // The fallback to the default name runs only when no setting has a translation in
                // this language. For example, with two settings where only one has a name for a
                // language, that language's list holds just one entry.
                for (DynamicObject pageDynObj : pageSetColl) {
                    addPageListByMul(pageList, pageDynObj);
                }
            }
            // A list may be empty, and the empty entry is still put in the map.
            pageMap.put(cacheKey, pageList);
        }
        return pageMap;
    }

    /**
     * 名称不存在，直接显示单据的名称
     */
    private static void addPageListByMul(List<RelatePageInfo> pageList, DynamicObject pageDynObj) {


        // The number is upper-cased with Locale.ROOT. getRelatePageInfo compares by exact match,
        // so callers must pass upper-case numbers.
        RelatePageInfo relatePageInfo = new RelatePageInfo(pageDynObj.getString("number").toUpperCase(Locale.ROOT),
                pageDynObj.getString("pageinfo_id"),
                pageDynObj.getString("name"),
                pageDynObj.getString("pagetype"),
                pageDynObj.getString("mainPropName"),
                pageDynObj.getString("filterCondition"));
        pageList.add(relatePageInfo);
    }

    /**
     * 从多语言名称集合中获取指定语言的名称，找到时加入列表
     */
    private static void addPageList(List<RelatePageInfo> pageList, String tempLang, DynamicObject pageDynObj, LocaleDynamicObjectCollection localeColl) {
        // Uses the first locale row whose localeid equals the Lang name, which adds at most one
        // entry per setting. A setting without such a row adds nothing.
        for (DynamicObject dynamicObject : localeColl) {
            if (HRStringUtils.equals(tempLang, dynamicObject.getString("localeid"))) {
                RelatePageInfo relatePageInfo = new RelatePageInfo(pageDynObj.getString("number").toUpperCase(Locale.ROOT),
                        pageDynObj.getString("pageinfo_id"),
                        dynamicObject.getString("name"),
                        pageDynObj.getString("pagetype"),
                        pageDynObj.getString("mainPropName"),
                        pageDynObj.getString("filterCondition"));
                pageList.add(relatePageInfo);
                break;
            }
        }
    }

    /**
     * 根据单据number和获取关联面板的设置信息
     *
     * @param relateEntityTypeId 实体对象id
     * @param pageNumber 关联面板设置编码
     */
    public static RelatePageInfo getRelatePageInfo(String relateEntityTypeId, String pageNumber) {
        // Returns null when no cached setting has this number.
        RelatePageInfo relatePageInfo = null;

        // Reads without the permission filter, so a page the user cannot view is still found.
        List<RelatePageInfo> pageList = getRelatePageInfosNoPerm(relateEntityTypeId, false);

        for (int i = 0, size = pageList.size(); i < size; i++) {
            // The comparison is case-sensitive against upper-cased cached numbers, and a null
            // pageNumber throws NullPointerException.
            if (pageNumber.equals(pageList.get(i).getNumber())) {
                relatePageInfo = pageList.get(i);
                break;
            }
        }

        return relatePageInfo;
    }
}
