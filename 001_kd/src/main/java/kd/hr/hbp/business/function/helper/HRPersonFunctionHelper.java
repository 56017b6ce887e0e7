/*
 * Resolves the direct superiors of a person, an employee record or a position to system user ids.
 * Each public method wraps its one id in a list and calls a private list variant. The person and
 * position variants fetch superiors through HRPIWorkRoleServiceHelper; the employee variant calls
 * the hrpi IHRPIWorkRoleService getDirectSuperior through HRMServiceHelper. In every path, the
 * "person.id" of each superior row is collected and sent to the hrpi person service, which maps
 * person ids to user ids.
 */
package kd.hr.hbp.business.function.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.hr.hbp.business.openservicehelper.hrpi.HRPIWorkRoleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;

import org.apache.commons.collections.MapUtils;

/**
 * <p> 人员相关函数扩展实现
 * 
 */
public class HRPersonFunctionHelper {
    /**
     * 通过人员获取上级
     *
     * @param personId 人员id
     */
    public static List<Long> getLeaderByPersonId(Long personId) {
        List<Long> personIdList = new ArrayList<>(10);
        // The single id is wrapped so the list-based lookup can be reused. The result can hold
        // several user ids when the service returns more than one superior row.
        personIdList.add(personId);
        return HRPersonFunctionHelper.getLeaderByPersonId(personIdList);
    }

    /**
     * 通过人员获取上级list
     *
     * @param personIdList 人员id集合
     */
    private static List<Long> getLeaderByPersonId(List<Long> personIdList) {
        return getLeaderUserId(HRPIWorkRoleServiceHelper.getDirectSuperior(personIdList));
    }

    /**
     * 通过任职记录获取上级
     *
     * @param employeeId 任职记录id
     */
    public static List<Long> getLeaderByEmployee(Long employeeId) {
        List<Long> employeeIdList = new ArrayList<>(10);
        employeeIdList.add(employeeId);
        return HRPersonFunctionHelper.getLeaderByEmployee(employeeIdList);
    }

    /**
     * 通过任职记录获取上级
     *
     * @param employeeIdList 任职记录id集合
     */
    private static List<Long> getLeaderByEmployee(List<Long> employeeIdList) {
        // The remote result is cast unchecked to a map from employee id to a list of superior
        // rows, each carrying "person.id" as a Long. A null result would throw
        // NullPointerException at entrySet below.
        Map<Long, List<Map<String, Object>>> apiResult =
                (Map<Long, List<Map<String, Object>>>)HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIWorkRoleService",
                        "getDirectSuperior", employeeIdList);
        List<Long> superiorPersonList = Lists.newArrayListWithExpectedSize(10);
        //对过滤的结果集进行处理
        for (Map.Entry<Long, List<Map<String, Object>>> entry : apiResult.entrySet()) {
            List<Map<String, Object>> dataList = entry.getValue();
            for (Map<String, Object> mapData : dataList) {
                superiorPersonList.add((Long)mapData.get("person.id"));
            }
        }
        // Superiors are identified by person id here too, so the user lookup uses the "person" key
        // rather than an employee key.
        return HRPersonFunctionHelper.getUserIdByPersonOrEmployee(superiorPersonList, "person");
    }

    /**
     * 通过岗位获取上级
     *
     * @param depempId 岗位id
     */
    public static List<Long> getLeaderByDepemp(Long depempId) {
        List<Long> depempIdList = new ArrayList<>(10);
        depempIdList.add(depempId);
        return HRPersonFunctionHelper.getLeaderByDepemp(depempIdList);
    }

    /**
     * 通过岗位获取上级
     *
     * @param depempIdList 岗位id集合
     */
    private static List<Long> getLeaderByDepemp(List<Long> depempIdList) {
        return getLeaderUserId(HRPIWorkRoleServiceHelper.getDirectSuperiorByDepempId(depempIdList));
    }

    /**
     * This gathers the person ids of all superiors and passes them under the key "person",
     * as the employee path does.
     */
    private static List<Long> getLeaderUserId(Map<Long, List<Map<String, Object>>> map) {
        // Rows for every input id go into one list with duplicates kept. For example, two people
        // who share superior 42 send [42, 42] to the user lookup.
        List<Long> superiorPersonList = Lists.newArrayListWithExpectedSize(10);
        //对过滤的结果集进行处理
        for (Map.Entry<Long, List<Map<String, Object>>> entry : map.entrySet()) {
            List<Map<String, Object>> dataList = entry.getValue();
            for (Map<String, Object> mapData : dataList) {
                superiorPersonList.add((Long)mapData.get("person.id"));
            }
        }
        return HRPersonFunctionHelper.getUserIdByPersonOrEmployee(superiorPersonList, "person");
    }

    /**
     * 根据人员信息id查询userid
     *
     * @param idList id集合
     * @param key     id类型
     */
    private static List<Long> getUserIdByPersonOrEmployee(List<Long> idList, String key) {
        Map<String, List<Long>> idMaps = Maps.newHashMapWithExpectedSize(16);
        // The request map holds one entry, such as {"person": [42, 43]}, telling the service which
        // kind of id the list contains.
        idMaps.put(key, idList);
        List<Long> userIdList = Lists.newArrayListWithExpectedSize(10);
        Map<String, Object> sysUserInfos = (Map<String, Object>)HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIPersonService",
                "getUserIdByPersonInfo", idMaps);
        // A null response gives an empty mutable list, while success=false gives
        // Collections.emptyList(), which cannot be modified. A response without a success flag
        // throws NullPointerException when null is unboxed.
        if (sysUserInfos == null) {
            return userIdList;
        }
        if (!(Boolean)sysUserInfos.get("success")) {
            return Collections.emptyList();
        }
        Map<String, Object> mapData = (Map<String, Object>)sysUserInfos.get("data");
        if (MapUtils.isEmpty(mapData)) {
            return userIdList;
        }
        // Only the nested "user" value of each entry is kept and the keys are ignored, so the
        // output follows the map's iteration order, not the order of idList.
        for (Map.Entry<String, Object> entry : mapData.entrySet()) {
            Map nestMapData = (Map)entry.getValue();
            userIdList.add((Long)nestMapData.get("user"));
        }
        return userIdList;
    }

}
