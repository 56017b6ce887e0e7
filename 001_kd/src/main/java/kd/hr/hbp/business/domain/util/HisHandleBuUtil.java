/*
 * Pushes fields from the current rows of an entity down to every non-current history version that
 * shares their boid, then saves those versions. Both methods collect the ids of the given current
 * rows and query versions whose boid is among them and whose iscurrentversion is '0'. Each version
 * is mapped back to its current row by id, its fields are copied, and the versions are saved. When
 * no history version exists, the methods return without saving.
 */
package kd.hr.hbp.business.domain.util;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 异动业务模型工具类
 * @Description: 处理业务字段，全量反写
 */
public class HisHandleBuUtil {

    /**
     * dataCol must be non-empty and of one entity type, which is taken from its first element. It
     * must also hold distinct ids, since toMap throws on a duplicate key.
     */
    public static void modifyCtrlStrategyForAllVersion(DynamicObject[] dataCol){

        Set<Object> ids = Arrays.stream(dataCol).map(dy -> dy.get("id"))
                .collect(Collectors.toSet());

        HRBaseServiceHelper helper = new HRBaseServiceHelper(dataCol[0].getDataEntityType().getName());

        QFilter[] qFilter = new QFilter[]{
                new QFilter("boid", "in", ids),
                new QFilter("iscurrentversion", "=", '0')
        };

        DynamicObject[] hisDataCol = helper.query("boid, ctrlstrategy",qFilter);

        if(hisDataCol.length == 0){
            return;
        }

        Map<Object, DynamicObject> currentDataMap = Arrays.stream(dataCol)
                .collect(Collectors.toMap(data->data.get("id"), data->data));


        Arrays.stream(hisDataCol).forEach(data->{
            DynamicObject currentData = currentDataMap.get(data.get("boid"));
            // This lookup cannot miss, because the query only returns versions whose boid is one
            // of the map keys.
            data.set("ctrlstrategy", currentData.get("ctrlstrategy"));
        });

        helper.save(hisDataCol);

    }


    public static void modifyCreateBuForAllVersion(DynamicObject[] dataCol){

        String entityNum = dataCol[0].getDataEntityType().getName();

        Set<Object> ids = Arrays.stream(dataCol).map(dy->dy.get("id")).collect(Collectors.toSet());

        QFilter[] qFilter = new QFilter[]{
                new QFilter("boid", "in", ids),
                new QFilter("iscurrentversion", "=", '0')
        };

        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNum);
        DynamicObject[] hisDataCol = helper.query("boid, org, createorg",qFilter);

        if(hisDataCol.length == 0){
            return;
        }

        Map<Object, DynamicObject> currentDataMap = Arrays.stream(dataCol)
                .collect(Collectors.toMap(data->data.get("id"), data->data));

        Arrays.stream(hisDataCol).forEach(data->{
            DynamicObject currentData = currentDataMap.get(data.get("boid"));
            // Both createorg and org take the current row's org, so after saving, each history
            // version holds the current org in both fields.
            data.set("createorg", currentData.get("org"));
            data.set("org", currentData.get("org"));
        });

        helper.save(hisDataCol);

    }


}
