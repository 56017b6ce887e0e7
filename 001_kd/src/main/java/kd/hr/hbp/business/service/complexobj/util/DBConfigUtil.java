/*
 * Maps a database route key to the sharing id of its writable configuration for the current tenant
 * and account. Results are cached in this instance, so repeated route-key comparisons in one
 * routing decision query the configuration only once per key.
 */
package kd.hr.hbp.business.service.complexobj.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.db.datasource.DBConfig;
import kd.bos.db.extension.DBExtensionsRegister;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;

public class DBConfigUtil {
    private static final Log LOGGER = LogFactory.getLog(DBConfigUtil.class);

    /**
     * Instance-scoped, unsynchronised HashMap: a new DBConfigUtil starts empty, and one instance
     * should not be shared across threads.
     */
    private final Map<String, String> dbRouteShardingCache = new HashMap<>(16);

    @Deprecated
    public String getDBConfigSchema(String routeKey) {
        // Takes the first configuration returned, writable or not, and skips the cache.
        return DBExtensionsRegister.getDBConfigs(RequestContext.get().getTenantId(),
                routeKey, RequestContext.get().getAccountId(), true)
                .get(0).getSchema();
    }

    public String getDBConfigSharingId(String routeKey) {
        String sharingId = dbRouteShardingCache.get(routeKey);
        // An empty cached value counts as a miss and is fetched again.
        if (HRStringUtils.isEmpty(sharingId)) {
            // Read-only configurations are skipped. If no writable one exists, a KDBizException is
            // thrown and nothing is cached.
            DBConfig dbConfig = DBExtensionsRegister.getDBConfigs(RequestContext.get().getTenantId(),
                    routeKey, RequestContext.get().getAccountId(), true)
                    .stream().filter(conf -> !conf.isReadOnly())
                    .findFirst().orElse(null);
            if (dbConfig == null) {
                throw new KDBizException("get DB config error");
            }
            sharingId = dbConfig.getSharingId();
            LOGGER.info("query DBConfig: routeKey : {}, sharingId : {}", routeKey, sharingId);
            dbRouteShardingCache.put(routeKey, sharingId);
        }
        return sharingId;
    }
}
