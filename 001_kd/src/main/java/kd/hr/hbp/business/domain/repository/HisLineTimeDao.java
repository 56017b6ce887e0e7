/*
 * Reads version-related fields of an entity's rows, building a fresh HRBaseServiceHelper from the
 * entity id that each method receives. Methods check a row's ismodify flag, list a business
 * object's temporary versions, map ids to enable values, read issyspreset, and collect the
 * initstatus values of non-current versions. DataSet-based methods close their DataSet in finally
 * blocks, and the lazily created singleton is the only shared state.
 */
package kd.hr.hbp.business.domain.repository;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.util.HRStringUtils;

public class HisLineTimeDao {

    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed instance
     * to other threads.
     */
    private static volatile HisLineTimeDao dao = null;

    private HisLineTimeDao(){}

    public static HisLineTimeDao getInstance(){
        if(dao==null){
            synchronized (HisLineTimeDao.class){
                // The second check inside the lock stops two threads that both passed the first
                // check from each creating an instance.
                if(dao==null){
                    dao = new HisLineTimeDao ();
                }
            }
        }
        return dao;
    }

    /**
     * 判断是不是临时版本的数据
     * @param entityId
     * @param pkId
     * @return
     */
    public boolean hasTempVersion(String entityId, Object pkId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper (entityId);

        QFilter[] qFilters = new QFilter[]{new QFilter("id", "=", pkId)};
        DataSet dataSet = helper.queryDataSet (HisLineTimeDao.class.getName() + ".hasTempVersion","ismodify", qFilters);
        String isModify;
        try {
            // Reads only the first row returned for this id; the method returns true only when
            // ismodify equals the string "true".
            isModify = dataSet.next ().getString ("ismodify");
        }finally {
            if(dataSet!=null){
                dataSet.close ();
            }
        }
        return HRStringUtils.equals("true",isModify);
    }

    /**
     * 查询所有的临时版本的数据
     * @param entityId
     * @param pkId
     * @return
     */
    public DynamicObjectCollection queryAllTempVersions(String entityId, Object pkId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper (entityId);
        QFilter[] qFilters = new QFilter[]{
                new QFilter("boid", "=", pkId),
                new QFilter("datastatus", "=", EnumHisDataVersionStatus.TEMP.getStatus ())
        };
        return helper.queryOriginalCollection ("id, name, number, modifier, modifytime", qFilters);
    }

    /**
     * 获取所有页面的生效状态
     * @param entityId
     * @return
     */
    @ExcludeFromJacocoGeneratedReport
    public Map<Object,String> queryEnables(String entityId, Set<Object> pkIds){
        HRBaseServiceHelper helper = new HRBaseServiceHelper (entityId);
        QFilter[] qFilters = new QFilter[]{
                new QFilter("id", "in", pkIds),
        };
        // Ids that the query does not return are absent from the map rather than mapped to null.
        Map<Object,String> enableMap = Maps.newHashMapWithExpectedSize (pkIds.size ());
        DataSet dataSet = helper.queryDataSet (HisLineTimeDao.class.getName() + ".queryAllTempVersions", "id, enable", qFilters);
        try {
            for (Row row : dataSet) {
                Object pk = row.get ("id");
                String enable = row.getString ("enable");
                enableMap.put (pk,enable);
            }
        }finally {
            if(dataSet != null){
                dataSet.close ();
            }
        }
        return enableMap;
    }

    /**
     * 检验当前版本的数据是否为系统预置
     * @param entityId
     * @param boId
     * @return
     */
    public Object queryCurrentDataIsSysPreset(String entityId, Object boId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper (entityId);
        QFilter[] qFilters = new QFilter[]{
                new QFilter("id","=",boId)};
        DynamicObject dy = helper.queryOriginalOne ("issyspreset", qFilters);
        // Returns the raw field value; its type depends on how issyspreset is defined on the
        // entity.
        return dy.get ("issyspreset");
    }

    /**
     * 获取没有初始化的状态
     * @param entityId
     * @param boId
     * @return
     */
    public Set<String> getNotInitStatus(String entityId, Object boId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper (entityId);
        QFilter[] qFilters = new QFilter[]{
                new QFilter("boid","=",boId),
                new QFilter("iscurrentversion","=",'0'),
                new QFilter("initstatus","in", Arrays.asList("0","1"))};
        Set<String> initStatusSet = Sets.newHashSetWithExpectedSize (2);
        DataSet dataSet = helper.queryDataSet (HisLineTimeDao.class.getName() + ".getNotInitStatus", "initstatus", qFilters);
        try {
            for (Row row : dataSet) {
                String initstatus = row.getString ("initstatus");
                // The set holds at most the two strings "0" and "1", showing which uninitialised
                // states occur; it is empty when none match.
                if(HRStringUtils.equals ("0",initstatus) ||  HRStringUtils.equals ("1",initstatus)){
                    initStatusSet.add (initstatus);
                }
            }
        }finally {
            if(dataSet != null){
                dataSet.close ();
            }
        }
        return initStatusSet;
    }
}
