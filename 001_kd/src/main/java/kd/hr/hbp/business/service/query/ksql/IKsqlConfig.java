/*
 * Contract for a query configuration that supplies entity metadata, DB routes, field maps, table
 * aliases and join settings. It also builds SQL text for full-field, primary-key and count
 * queries, and the variants that take limit and start add paging.
 */
package kd.hr.hbp.business.service.query.ksql;

import java.util.List;
import java.util.Map;

import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;

/**
 * 自定义查询配置
 */
public interface IKsqlConfig {

    QueryEntityInfo getQueryEntityInfo(String entityNumber);

    /**
     *    获取数据实体的DB数据分区
     */
    DBRoute getDBRoute(String entityNumber);

    /**
     * 查询尽可能多的字段
     */
    Map<String, Object> getPropMap(String entityNumber);

    /**
     * 获取实体的主键字段对象
     */
    Map<String, Object> getPKPropMap(String entityNumber);

    /**
     * 获取追加条件
     */
    Map<String,String> getWhiteSQLFilter(String entityNumber);

    /**
     * key 原始表 value 为 映射表(key)以及别名(value)
     */
    Map<String, Map<String, String>>  getTableAliasMap(String entityNumber);

    String getSqlStr(int limit, int start);

    String getSqlStr();

    String getSqlStr(int limit, int start,String entityNumber);

    String getSqlStr(String entityNumber);

    String getPKSqlStr(int limit, int start,String entityNumber);

    String getPKSqlStr(String entityNumber);

    String getSqlCount(String entityNumber);

    /**
     * 添加无需过滤有效表
     */
    void addUnIgnoreTable(String tableName);

    /**
     * 获取主实体对应主键字符串
     */
    String getOnlyMainPKSqlStr(String entityNumber);

    /**
     * 获取主实体对应主键字符串
     */
    String getOnlyMainPKSqlStr(String entityNumber,int limit, int start,String orderBySql);

    /**
     * 获取join on条件
     */
    default Map<String,List<QFilter>> getJoinOnRelationMap(){
        // A null return means there are no join-on conditions; KsqlConfig overrides this to return
        // its stored map.
        return null;
    }

    default String getCustomSelectedFields() {
        return null;
    }

    /**
     * KsqlConfig clears its alias map, join-on map and custom selected fields here, so the next
     * build computes them again.
     */
    void clearJoinConfig();
}
