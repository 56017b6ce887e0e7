/*
 * Helpers for history-model imports: reading the import type from operation options, building the
 * per-user, per-request cache key suffix, loading the current-version enable and status values of
 * given ids, and checking whether an entity has status or enable fields with a non-blank alias.
 * The import-type checks compare against fixed strings, so an unknown type matches none of them.
 */
package kd.hr.hbp.business.domain.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRQFilterHelper;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class HisModelImportUtil {

    private HisModelImportUtil(){
    }

    /**
     * Only the presence of the importtype variable counts; its value is not read here.
     */
    public static boolean isImport(OperateOption option){
        return option.containsVariable("importtype");
    }

    public static boolean isNew(String importType){
        return HRStringUtils.equals("new",importType);
    }

    public static boolean isDelete(String importType){
        return HRStringUtils.equals("delete",importType);
    }

    public static boolean isOverride(String importType){
        return HRStringUtils.equals("override",importType);
    }

    public static boolean isOverrideNew(String importType){
        return HRStringUtils.equals("overridenew",importType);
    }

    public static String getImportCacheKeySuffix(){
        // Example: user 7 with request r1 yields "_7_r1". The leading underscore is kept, so
        // callers that add their own separator get a doubled one.
        return "_" + RequestContext.get().getCurrUserId() + "_" + RequestContext.get().getRequestId();
    }

    public static Pair<Map<Object,String>, Map<Object,String>> getDbEnableAndStatus(boolean hasStatus, boolean hasEnable, HRBaseServiceHelper serviceHelper,
                                                                                    Supplier<Set<Object>> ids){
        Map<Object,String> enableMap = new HashMap<>(0);
        Map<Object,String> statusMap = new HashMap<>(0);
        QFilter idsQFilter = HRQFilterHelper.buildIn("id", ids.get());
        // When neither flag is set, the code still falls through to the status-only select. Both
        // maps then stay empty, because each is filled only under its own flag. Example: hasEnable
        // true and hasStatus false select "id, enable" and return an empty status map.
        String selectFields;
        if (hasEnable && hasStatus){
            selectFields = "id, enable, status";
        }else if (hasEnable){
            selectFields = "id, enable";
        }else{
            selectFields = "id, status";
        }
        // Only current versions are read, and toMap throws on a repeated id, so each id must have
        // a single current version.
        QFilter isCurrentQFilter = HRQFilterHelper.buildEql("iscurrentversion", '1');
        DynamicObjectCollection dataCol = serviceHelper.queryOriginalCollection(selectFields, new QFilter[]{idsQFilter, isCurrentQFilter});
        // With no matching rows, both maps come back empty, never null.
        if (CollectionUtils.isNotEmpty(dataCol)){
            if (hasEnable){
                enableMap = dataCol.stream().collect(Collectors.toMap(v -> v.get("id"), v -> v.getString("enable")));
            }
            if (hasStatus){
                statusMap = dataCol.stream().collect(Collectors.toMap(v -> v.get("id"), v -> v.getString("status")));
            }
        }
        return Pair.of(enableMap, statusMap);
    }

    public static boolean hasStatus(DataEntityPropertyCollection properties){
        // A status property whose alias is blank counts as absent; the Map overload and both
        // enable checks apply the same rule.
        boolean status = properties.containsKey("status");
        if (status){
            status = StringUtils.isNotBlank(properties.get("status").getAlias());
        }
        return status;
    }

    public static boolean hasStatus(Map<String, IDataEntityProperty> allFields){
        boolean status = allFields.containsKey("status");
        if (status){
            status = StringUtils.isNotBlank(allFields.get("status").getAlias());
        }
        return status;
    }

    public static boolean hasEnable(DataEntityPropertyCollection properties){
        boolean enable = properties.containsKey("enable");
        if (enable){
            enable = StringUtils.isNotBlank(properties.get("enable").getAlias());
        }
        return enable;
    }

    public static boolean hasEnable(Map<String, IDataEntityProperty> allFields){
        boolean enable = allFields.containsKey("enable");
        if (enable){
            enable = StringUtils.isNotBlank(allFields.get("enable").getAlias());
        }
        return enable;
    }
}
