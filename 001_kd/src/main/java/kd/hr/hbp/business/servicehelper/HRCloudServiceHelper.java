/*
 * Gathers cloud IDs from three sources: a raw SQL read of T_HRCS_HRCLOUD routed to "hmp", and
 * entity queries through HRBaseServiceHelper on "hbss_cloud" and "hrcs_hrcloud". The string
 * methods turn those IDs into quoted, comma-separated text for an SQL IN clause. Nothing is
 * cached, so each ID method queries again on every call.
 */
package kd.hr.hbp.business.servicehelper;

import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DBRoute;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.tenant.TenantInfo;
import kd.hr.hbp.common.util.HRDBUtil;

public class HRCloudServiceHelper {

    /**
     * 系统管理云Id
     */
    private static final String SYS_CLOUD_ID = "83bfebc800000bac";
    /**
     * 云实体Id
     */
    private static final String HBSS_CLOUD = "hbss_cloud";

    /**
     * 获取所有人力云Id集合, 实时调用 DB
     *
     * @return 返回所有人力云Id集合
     */
    public static Set<String> getAllHRCloudId() {
        String sql = "SELECT FID FROM T_HRCS_HRCLOUD ";
        return HRDBUtil.query(new DBRoute("hmp"), sql, new Object[0], rs -> {
            // The expected size of 16 is only a capacity hint, and the Set folds repeated FID
            // values into one.
            Set<String> set = Sets.newHashSetWithExpectedSize(16);
            while (rs.next()) {
                set.add(rs.getString(1));
            }
            return set;
        });
    }

    /**
     * 获取所有人力云Id字符串， ONLY FOR 占位符 IN类型数据
     *
     * @return 返回展示的人力云Id字符串
     */
    public static String getAllHRCloudIdInStr() {
        Set<String> hrCloudIds = HRCloudServiceHelper.getAllHRCloudId();
        if (CollectionUtils.isEmpty(hrCloudIds)) {
            // An empty quoted literal keeps an IN clause built from this text well formed when no
            // HR cloud rows exist.
            return "''";
        }
        // Example: IDs a and b become "'a', 'b'"; the order follows HashSet iteration, so it is
        // not defined.
        return hrCloudIds.stream().map(hrcloudId -> '\'' + hrcloudId + '\'')
                .collect(Collectors.joining(", "));
    }

    /**
     * 获取[人力云Id + 系统管理云Id]字符串， ONLY FOR 占位符 IN类型数据
     *
     * @return 返回展示的[人力云Id + 系统管理云Id]字符串
     */
    public static String getAllHRAndSYSCloudIdInStr() {
        StringBuilder cloudId = new StringBuilder(getAllHRCloudIdInStr());
        // The separator has no space, unlike the joined list; with no HR clouds the result starts
        // with "''," and then the quoted system cloud ID.
        cloudId.append(",'");
        cloudId.append(SYS_CLOUD_ID);
        cloudId.append("'");
        return cloudId.toString();
    }

    /**
     * 获取所有公共管理云Id
     *
     * @return 返回所有公共管理云Id
     */
    public static Set<String> getAllHRCommonCloudIds() {
        HRBaseServiceHelper hbssCloudHelper = new HRBaseServiceHelper(HBSS_CLOUD);
        // Passes no filter and keeps only cloud.id; collecting to a Set drops duplicate cloud IDs.
        DynamicObject[] dys = hbssCloudHelper.queryOriginalArray("cloud.id", null);
        return Stream.of(dys).map(t -> t.getString("cloud.id")).collect(Collectors.toSet());
    }

    public static List<String> getAllHRCommonCloudIdsSort() {
        HRBaseServiceHelper hbssCloudHelper = new HRBaseServiceHelper(HBSS_CLOUD);
        // The same query as above, but ordered by index ascending into a List, so order and
        // duplicates are kept.
        DynamicObject[] dys = hbssCloudHelper.queryOriginalArray("cloud.id", null, "index asc");
        return Stream.of(dys).map(t -> t.getString("cloud.id")).collect(Collectors.toList());
    }

    /**
     * 获取所有人力云，并按照index排序
     * @return 返回所有人力云Id集合
     */
    public static List<String> getAllHRPermCloudOrderByAsc(){
        HRBaseServiceHelper hrcsCloudHelper = new HRBaseServiceHelper("hrcs_hrcloud");
        DynamicObjectCollection dynoColl = hrcsCloudHelper.queryOriginalCollection("id",null,"index asc");
        return dynoColl.stream().map(dyno -> dyno.getString("id")).collect(Collectors.toList());
    }

    /**
     * 判断是否多租户
     * 
     * @return 当前环境租户数大于1时返回true
     */
    public static boolean isMultiTenants(){
        boolean result = false;
        // 判断是否启用多租户
        List<TenantInfo> tenantInfoList = AccountUtils.getAllTenantsByCurrentEnv(); 
        // A null list and a single-tenant list both leave the result false.
        if(tenantInfoList != null && tenantInfoList.size() > 1){
            result = true;
        }
        return result;
    }
}
