// Stand-in of the host platform class kd.bos.db.extension.DBExtensionsRegister, written from this project's callers.
package kd.bos.db.extension;

import java.util.List;

import kd.bos.db.datasource.DBConfig;

public class DBExtensionsRegister {
    public static List<DBConfig> getDBConfigs(String tenantId, String routeKey, String accountId, boolean all) {
        return List.of(new DBConfig(routeKey));
    }
}
