/*
 * Turns a raw rule-engine response, given as nested maps and lists, into a SceneResult tree.
 * transferToSceneResult first copies the top-level scalar fields, then walks the policy list. For
 * each entry it builds a PolicyResult, and inside it one RuleResult per rule entry, each appended
 * to the list its parent already holds, so response order is kept. Values are taken by casting, so
 * an entry of the wrong type raises ClassCastException. A missing policy id or rule design id
 * raises NullPointerException when toString is called on it. Missing or empty lists and maps are
 * skipped, which leaves the parent's empty defaults.
 */
package kd.hr.hbp.common.model.ruleengine;

import static kd.hr.hbp.common.model.ruleengine.RuleEngineRespConstants.*;

import java.util.List;
import java.util.Map;

import kd.hr.hbp.common.util.HRStringUtils;

public class RuleEngineResponseUtils {

    /**
     * respMap must not be null. A SceneResult is always returned, even when the response has no
     * policies; in that case its policy list is simply empty.
     */
    public static SceneResult transferToSceneResult(Map<String, Object> respMap) {
        final SceneResult sceneResult = new SceneResult();
        // 填充基础信息
        processBasicInfo(sceneResult, respMap);
        // 方案结果处理
        processPolicyResults(sceneResult, respMap);
        return sceneResult;
    }


    private static void processPolicyResults(SceneResult sceneResult, Map<String, Object> respMap) {
        // Unchecked cast: each element must itself be a Map, or the lambda below fails with
        // ClassCastException.
        List<Map<String, Object>> policyMapList = (List<Map<String, Object>>)respMap.get(PROPERTY_POLICY_RESULTS);
        if(policyMapList == null || policyMapList.isEmpty()) {
            return;
        }
        List<PolicyResult> policyResultsVOList = sceneResult.getPolicyResults();
        policyMapList.forEach(policyMap -> {
            PolicyResult policyResultVO = new PolicyResult();
            // Parses the string form of the id, so a Long, an Integer or a numeric string such as
            // "123" all give 123L; a non-numeric value throws NumberFormatException.
            policyResultVO.setPolicyId(Long.parseLong(policyMap.get(PROPERTY_POLICY_ID).toString()));
            policyResultVO.setPolicyNumber((String)policyMap.get(PROPERTY_POLICY_NUMBER));
            policyResultVO.setPolicyMode((String)policyMap.get(PROPERTY_POLICY_MODE));
            processSinglePolicyResult(policyResultVO, policyMap);
            policyResultsVOList.add(policyResultVO);
        });
    }

    private static void processSinglePolicyResult(PolicyResult policyResultVO, Map<String, Object> policyMap) {

        // 名册结果
        Map rosterResults = (Map) policyMap.get(PROPERTY_ROSTER_RESULTS);
        // An empty roster map is not stored, so the PolicyResult keeps its own empty HashMap. A
        // non-empty one is stored by reference.
        if(rosterResults != null && !rosterResults.isEmpty()) {
            policyResultVO.setRosterResults(rosterResults);
        }
        // 默认结果
        Map defaultResults = (Map) policyMap.get(PROPERTY_DEFAULT_RESULTS);
        if(defaultResults != null && !defaultResults.isEmpty()) {
            policyResultVO.setDefaultResults(defaultResults);
        }
        // 规则结果处理
        List<Map<String, Object>> ruleResultsMapList = (List<Map<String, Object>>) policyMap.get(PROPERTY_RULE_RESULTS);
        // With no rule list, the method returns here, after both maps have already been handled.
        if(ruleResultsMapList == null || ruleResultsMapList.isEmpty()) {
            return;
        }

        List<RuleResult> ruleResultsVOList = policyResultVO.getRuleResults();

        ruleResultsMapList.forEach(ruleResultsMap -> {
            RuleResult ruleResultVO = new RuleResult();
            // Same string-form parse as the policy id: 42 or "42" both give 42L.
            ruleResultVO.setRuleDesignId(Long.valueOf(ruleResultsMap.get(PROPERTY_RULE_DESIGN_ID).toString()));
            ruleResultVO.setRuleNumber((String) ruleResultsMap.get(PROPERTY_RULE_NUMBER));
            Map matchResults = (Map)ruleResultsMap.get(PROPERTY_MATCH_RESULTS);
            if(matchResults != null && !matchResults.isEmpty()) {
                ruleResultVO.setMatchResults(matchResults);
            }
            ruleResultsVOList.add(ruleResultVO);
        });
    }

    /**
     * Copies the field, entityType, fieldType and value entries of each map onto a new RowResult
     * and appends it to rowVOList. Null or empty input leaves rowVOList unchanged.
     */
    private static void buildFieldResult(List<Map<String, Object>> rowResultMapList,
                                         List<RowResult> rowVOList) {
        if(rowResultMapList == null || rowResultMapList.isEmpty()) {
            return;
        }
        rowResultMapList.forEach(resultMap -> {
            RowResult fieldResultVO = new RowResult();
            fieldResultVO.setField(resultMap.get(PROPERTY_RESULT_FIELD));
            fieldResultVO.setEntityType(resultMap.get(PROPERTY_RESULT_ENTITY_TYPE));
            fieldResultVO.setFieldType(resultMap.get(PROPERTY_RESULT_FIELD_TYPE));
            fieldResultVO.setValue(resultMap.get(PROPERTY_RESULT_VALUE));
            rowVOList.add(fieldResultVO);
        });

    }

    private static void processBasicInfo(SceneResult sceneResult, Map<String, Object> respMap) {

        sceneResult.setResponseCode((String) respMap.get(PROPERTY_RESP_CODE));
        sceneResult.setResponseDesc((String) respMap.get(PROPERTY_RESP_DESC));
        sceneResult.setErrorMsg((String) respMap.get(PROPERTY_ERROR_MSG));
        // The cost may arrive as a number or a numeric string; 15 or "15" both become 15L. If the
        // key is absent, the cost is set to 0, so getExecuteCostTime is never null after
        // conversion.
        Object costTime = respMap.get(PROPERTY_EXECUTE_COST_TIME);
        if(costTime != null) {
            sceneResult.setExecuteCostTime(Long.parseLong(costTime.toString()));
        } else {
            sceneResult.setExecuteCostTime(0L);
        }
        sceneResult.setExecuteStartTime((String) respMap.get(PROPERTY_EXECUTE_START_TIME));
        String serialNumber = (String)respMap.get(PROPERTY_SERIAL_NUMBER);
        // The serial number is set only when HRStringUtils.isNotEmpty accepts it; otherwise the
        // field stays null.
        if(HRStringUtils.isNotEmpty(serialNumber)) {
            sceneResult.setSerialNumber(serialNumber);
        }
    }

}
