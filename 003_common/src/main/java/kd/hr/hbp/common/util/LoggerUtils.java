/*
 * Writes info-level log lines whose prefix lists the entries of the context map stored in
 * ThreadTruck under "rcinfo", followed by the logged object as JSON. Before formatting, info fills
 * in any missing traceId, logId and processId in that map, so the ids it creates stay in the map
 * for later calls that read it. The three-argument overload only records processType in the map
 * and then delegates to the two-argument one.
 */
package kd.hr.hbp.common.util;

import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.thread.ThreadTruck;
import kd.bos.trace.util.TraceIdUtil;

/**
 * 简易的日志上下文工具 <br>
 * 1. 日志级别支持info <br>
 * 2. 默认为日志上下文添加traceId、logId、processId <br>
 * 3. 上下文中的其它参数一并输出<br>
 */
public class LoggerUtils {

    private static final String KEY_PROCESS_ID = "processId";

    private static final String KEY_PROCESS_TYPE = "processType";

    private static final String KEY_LOG_ID = "logId";

    private static final String KEY_PARENT_ID = "parentId";

    private static final String KEY_TRACE_ID = "traceId";

    private static final String KEY_SEPARATEOR = ":";

    private static final String WORD_SEPARATEOR = ",";

    private static final String BEGIN_SIGN = "[";

    private static final String END_SIGN = "]";

    /**
     * <pre>
     *     info : 记录普通日志
     *     1. 自动为上下文关联 traceId(链路ID) logId 
     *     2. processId（流程实例Id）
     * </pre>
     */
    public static void info(Log log, Object obj) {
        // Without a context map the object is logged as bare JSON and no ids are generated.
        Object rcinfo = ThreadTruck.get("rcinfo");

        if (rcinfo instanceof Map) {

            //get rcinfo as a map
            @SuppressWarnings("unchecked")
            Map<String, String> rcInfoMap = (Map<String,String>) rcinfo;

            if (!rcInfoMap.containsKey(KEY_TRACE_ID)) {
                rcInfoMap.put(KEY_TRACE_ID, getHexId());
            }

            // logId defaults to the traceId so both name the same chain; processId gets its own
            // fresh id.
            if (!rcInfoMap.containsKey(LoggerUtils.KEY_LOG_ID)) {
                rcInfoMap.put(LoggerUtils.KEY_LOG_ID, rcInfoMap.get(KEY_TRACE_ID));
            }

            if (!rcInfoMap.containsKey(KEY_PROCESS_ID)) {
                rcInfoMap.put(KEY_PROCESS_ID, getHexId());
            }

            String message = getMessage(rcInfoMap, obj);
            // The message ends with a {} placeholder that the logger fills with the JSON form of
            // obj.
            log.info(message, SerializationUtils.toJsonString(obj));
        } else {
            log.info(SerializationUtils.toJsonString(obj));
        }

    }

    /**
     * <pre>
     *     1.自动为上下文关联 traceId(链路ID) logId 
     *     2.processId（流程实例Id） 
     *     3.processType（流程类型）
     * </pre>
     */
    public static void info(Log log, String processType, Object obj) {
        Object rcinfo = ThreadTruck.get("rcinfo");

        if (rcinfo instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, String> rcInfoMap = (Map<String, String>) rcinfo;
            // processType is overwritten on every call; when there is no context map it is
            // dropped.
            rcInfoMap.put(KEY_PROCESS_TYPE, processType);
        }

        info(log, obj);

    }

    /**
     * 格式化上下文
     * 
     * @param rcInfoMap 上下文Map
     */
    private static String getMessage(Map<String, String> rcInfoMap, Object obj) {
        // Orders the output as all other entries in map iteration order, then processType, then
        // processId last with no trailing comma, e.g.
        // "[traceId:ab12,logId:ab12,processType:hire,processId:cd34]:{}".
        StringBuilder sbuilder = new StringBuilder();
        StringBuilder processid = new StringBuilder();
        StringBuilder processtype = new StringBuilder();

        // 拼接日志上下文
        rcInfoMap.forEach((key, value) -> {
            if (KEY_PROCESS_ID.equals(key)) {
                processid.append(key).append(KEY_SEPARATEOR).append(value);
            } else if (KEY_PROCESS_TYPE.equals(key)) {
                processtype.append(key).append(KEY_SEPARATEOR).append(value).append(WORD_SEPARATEOR);
            } else {
                sbuilder.append(key).append(KEY_SEPARATEOR).append(value).append(WORD_SEPARATEOR);
            }
        });


        sbuilder.append(processtype).append(processid);

        sbuilder.insert(0, LoggerUtils.BEGIN_SIGN);
        sbuilder.insert(sbuilder.length(), LoggerUtils.END_SIGN);

        // 占位
        sbuilder.append(":{}");

        return sbuilder.toString();
    }

    /**
     * 生成十六进制的traceId
     */
    private static String getHexId() {
        // Creates a new trace id and returns its hexadecimal text.
        long id = TraceIdUtil.createTraceId();
        return TraceIdUtil.idToHex(id);
    }

}
