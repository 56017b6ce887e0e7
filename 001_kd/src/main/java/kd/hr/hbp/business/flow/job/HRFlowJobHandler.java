/*
 * Runs one configured action of a flow job instance and records the job's progress on that same
 * job object. execute first calls beforeExecute, which marks the job running and then validates
 * the request, the selected action entry and its input parameters. It then calls either a plug-in
 * class found by reflection or a business service addressed by cloud, app and service name,
 * converts the returned HRJobServiceResult into an HRFlowJobResponse, and lets afterExecute
 * persist the final status. The job must be supplied through the two-argument constructor or
 * setJob before execute or query; jobAction is chosen afresh by every checkRequestParam call.
 * Exceptions raised inside execute are turned into a saved failed status and a failed synchronous
 * response instead of being thrown.
 */
package kd.hr.hbp.business.flow.job;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.fulltext.common.util.CommonUtil;
import kd.bos.upgrade.ClassManager;
import kd.hr.hbp.business.flow.helper.FlowJobHelper;
import kd.hr.hbp.business.flow.job.service.HRJobServiceRequest;
import kd.hr.hbp.business.flow.job.service.HRJobServiceResult;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.constants.flow.FlowJobStatusEnum;
import kd.hr.hbp.common.constants.flow.ServiceResultModeEnum;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 作业处理器默认实现
 */
public class HRFlowJobHandler implements IHRFlowJobHandler {

    /**
     * 数值正则判断
     */
    private static final Pattern IS_NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?");
    /**
     * 作业实例动态对象
     */
    private DynamicObject job;
    /**
     * 请求上下文
     */
    private RequestContext context;
    /**
     * 作业分录动态对象
     */
    private DynamicObject jobAction;

    /**
     * 作业实例id
     */
    private long jobId;

    /**
     * Leaves job null, so setJob must be called before execute; otherwise beforeExecute throws the
     * "job is empty" error.
     */
    public HRFlowJobHandler() {

    }

    /**
     * Rejects a null job and caches its id in jobId, which is only used to label error messages;
     * context is stored for getContext and not read elsewhere here.
     */
    public HRFlowJobHandler(DynamicObject job, RequestContext context) {
        if (Objects.isNull(job)) {
            throw new KDBizException(ResManager.loadKDString("作业实例动态对象不能为空", "HRFlowJobHandler_0", "hrmp-hbp-business", new Object[0]));
        }
        this.job = job;
        this.context = context;
        this.jobId = job.getLong("id");
    }

    @Override
    public void setJob(DynamicObject job, RequestContext context) {
        if (Objects.isNull(job)) {
            throw new KDBizException(ResManager.loadKDString("作业实例动态对象不能为空", "HRFlowJobHandler_0", "hrmp-hbp-business", new Object[0]));
        }
        this.job = job;
        this.context = context;
        this.jobId = job.getLong("id");
    }

    @Override
    public void beforeExecute(HRFlowJobRequest rq) throws KDException {
        if (Objects.isNull(job)) {
            throw new KDBizException(ResManager.loadKDString("作业实例动态对象不能为空", "HRFlowJobHandler_0", "hrmp-hbp-business", new Object[0]));
        }
        // 作业状态 -> 运行中
        updateJobStatus(FlowJobStatusEnum.STATUS_RUNNING.getStatus(), false, null);
        // 参数校验
        checkRequestParam(rq);
    }

    @Override
    public HRFlowJobResponse execute(HRFlowJobRequest rq) throws KDException {
        // 执行作业异常一定要更新作业的返回状态
        try {
            // 前置处理
            beforeExecute(rq);
            // 执行作业
            DynamicObject sysAbility = this.jobAction.getDynamicObject("syscapability");
            String capAbilityType = sysAbility.getString("capabilitytype");
            HRJobServiceResult result;
            // Capability type "1" loads serviceorpluginname as a class name; every other value
            // treats the same field as a service name inside the capability's cloud and app.
            if ("1".equals(capAbilityType)) {
                result = this.invokePluginMethod(rq, sysAbility, "executeService");
            } else {
                result = this.invokeBizService(rq, sysAbility, "executeService");
            }
            // The conversion sets the job status from the result's success and end flags, and
            // afterExecute writes that status to the job.
            return this.afterExecute(this.getHrFlowJobResponse(result));
        } catch (Exception exception) {
            // MessageFormat formats the boxed jobId with locale number grouping, so in an
            // English-style locale an id of 1234567 appears as "1,234,567". The full stack trace
            // goes into the message; updateJobStatus cuts it to fit the errormsg field.
            String errorMsg = MessageFormat.format("execute_job_error_jobId_is:{0}_error_is:{1}",
                    this.jobId,
                    CommonUtil.getStackTrace(exception));
            // If saving this failed status throws in turn, that exception leaves execute, because
            // this catch block has no guard of its own.
            this.updateJobStatus(FlowJobStatusEnum.STATUS_RUN_FAIL.getStatus(), true, errorMsg);
            return HRFlowJobResponse.fail(errorMsg, ServiceResultModeEnum.MODE_SYN);
        }

    }

    @Override
    public HRFlowJobResponse afterExecute(HRFlowJobResponse response) throws KDException {
        // 执行作业异常一定要更新作业的返回状态
        try {
            // The end time is stamped whenever this runs, including when the status is RUNNING
            // because the service reported success without being finished.
            updateJobStatus(response.getJobStatus().getStatus(), true, response.getMessage());
            return response;
        } catch (Exception exception) {
            String errorMsg = MessageFormat.format("afterExecute_job_error_jobId_is:{0}_error_is:{1}",
                    this.jobId,
                    CommonUtil.getStackTrace(exception));
            this.updateJobStatus(FlowJobStatusEnum.STATUS_RUN_FAIL.getStatus(), true, errorMsg);
            return HRFlowJobResponse.fail(errorMsg, ServiceResultModeEnum.MODE_SYN);
        }
    }

    @Override
    public HRFlowJobResponse query(HRFlowJobRequest rq) throws KDException {
        // 参数校验
        this.checkRequestParam(rq);
        DynamicObject sysAbility = this.jobAction.getDynamicObject("syscapability");
        // Same routing as execute: a plug-in capability is polled through its class. It does not
        // change the job's status.
        HRJobServiceResult result = "1".equals(sysAbility.getString("capabilitytype"))
                ? this.invokePluginMethod(rq, sysAbility, "query") : this.invokeBizService(rq, sysAbility, "query");
        // The status on the returned response is derived as in execute, but the caller decides
        // whether to persist it.
        return this.getHrFlowJobResponse(result);
    }

    /**
     * 构建作业执行请求参数
     */
    private HRJobServiceRequest buildRequest(HRFlowJobRequest rq) {
        // Builds a fresh request for each call from the bound job and the caller's request data.
        HRJobServiceRequest request = new HRJobServiceRequest();
        // 运行中流程 id
        request.setRootFlowId(String.valueOf(this.job.get("rootjobflowinsid")));
        request.setJobId(String.valueOf(this.job.get("id")));
        // Passes the job's entity metadata name so the callee knows which entity type the job id
        // belongs to.
        request.setJobInsMetaNumber(this.job.getDataEntityType().getName());
        // The request data is copied into a new HashMap, so keys added or removed by the plug-in
        // or service do not change rq's map. The values themselves are shared, not copied.
        request.setRequestData(new HashMap<>(rq.getRequestData()));
        return request;
    }


    /**
     * 入参动态对象校验
     */
    private void checkInParam(DynamicObject action, HRFlowJobRequest rq) {
        // Input for this check is the action entry chosen by checkRequestParam; the capability is
        // resolved through the entity's property so its display name can be used in the message.
        IDataEntityType dataEntityType = action.getDataEntityType();
        IDataEntityProperty sysAbilityProp = dataEntityType.getProperties().get("syscapability");
        DynamicObject sysAbility = action.getDynamicObject(sysAbilityProp);
        if (Objects.isNull(sysAbility)) {
            IDataEntityProperty actionTypeProp = dataEntityType.getProperties().get("actiontype");
            // The message names the action type label and this entry's action type value, then the
            // capability field label.
            throw new KDBizException(MessageFormat.format(ResManager.loadKDString("{0}[{1}]对应的{2}为空", "HRFlowJobHandler_1", "hrmp-hbp-business", new Object[0]),
                    actionTypeProp.getDisplayName().getLocaleValue(),
                    action.getString(actionTypeProp),
                    sysAbilityProp.getDisplayName().getLocaleValue()));
        }
        // These four names have no dot, so the two basedata fields only need to be set, and the
        // two text fields must be non-empty.
        this.checkDynamicPropIsNull("bizcloud", sysAbility);
        this.checkDynamicPropIsNull("bizapp", sysAbility);
        this.checkDynamicPropIsNull("capabilitytype", sysAbility);
        this.checkDynamicPropIsNull("serviceorpluginname", sysAbility);
        DynamicObjectCollection inParams = action.getDynamicObjectCollection("inparam");
        Map<String, Object> requestData = rq.getRequestData();
        DynamicObjectType inParamsDyObjType = inParams.getDynamicObjectType();
        DynamicProperty inParamProp = inParamsDyObjType.getProperty("inparamname");
        // Each configured input parameter is looked up by name in the request data; request keys
        // that are not configured are never checked.
        for (DynamicObject inParam : inParams) {
            String paramName = inParam.getString(inParamProp);
            String isMust = inParam.getString("inismust");
            Object value = requestData.get(paramName);
            // "1" marks a required parameter. A value that is null or prints as an empty string
            // fails; a Long 0 prints as "0" and passes.
            if (HRStringUtils.equals("1", isMust)) {
                // 必填情况
                if (Objects.isNull(value) || HRStringUtils.isEmpty(String.valueOf(value))) {
                    throw new KDBizException(MessageFormat.format(ResManager.loadKDString("{0}[{1}]的值不能为空", "HRFlowJobHandler_2", "hrmp-hbp-business", new Object[0]),
                            inParamProp.getDisplayName().getLocaleValue(),
                            paramName));
                }
            } else {
                // An optional parameter with no value skips the type check, so an empty string for
                // an optional number is accepted.
                if (Objects.isNull(value) || HRStringUtils.isEmpty(String.valueOf(value))) {
                    continue;
                }
            }
            // 检查数值类型
            checkParamType(inParam, paramName, value);
        }
    }

    /**
     * 按入参配置的参数类型校验传入值的类型
     */
    private void checkParamType(DynamicObject inParam, String paramName, Object value) {
        // 值为空不校验
        if (Objects.isNull(value)) {
            return;
        }
        // The allowed value types depend on inparamtype; a null type string makes the switch throw
        // NullPointerException before any case is reached.
        DataEntityPropertyCollection properties = inParam.getDataEntityType().getProperties();
        IDataEntityProperty inParamNameProp = properties.get("inparamname");
        IDataEntityProperty inParamTypeProp = properties.get("inparamtype");
        String paramType = inParam.getString(inParamTypeProp);
        switch (paramType) {
            case "bizObject":
                DynamicObject metaDy = inParam.getDynamicObject("inparambizobject");
                // The expected entity is resolved from the number of the configured business
                // object, and its primary key type decides which raw key values are allowed.
                MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(metaDy.getString("number"));
                ISimpleProperty primaryKey = mainEntityType.getPrimaryKey();
                // A DynamicObject is accepted only when its entity name equals the configured
                // entity's name; a Long needs a LongProp key and a String needs a VarcharProp key.
                if (value instanceof DynamicObject) {
                    // 判断动态对象的元数据编码是否与业务对象一致
                    String objectMetaName = ((DynamicObject)value).getDataEntityType().getName();
                    if (!mainEntityType.getName().equals(objectMetaName)) {
                        throw new KDBizException(MessageFormat.format
                                (ResManager.loadKDString("{0}[{1}]需要[{2}]的元数据动态对象,而不是[{3}]的元数据动态对象",
                                        "HRFlowJobHandler_3", "hrmp-hbp-business", new Object[0]),
                                        inParamNameProp.getDisplayName().getLocaleValue(),
                                        paramName,
                                        mainEntityType.getName(),
                                        objectMetaName));
                    }
                } else if (value instanceof Long) {
                    // 判断业务对象主键是否为long型
                    if (!(primaryKey instanceof LongProp)) {
                        throw new KDBizException(MessageFormat.format
                                (ResManager.loadKDString("{0}[{1}]传入的值类型错误,不能为长整数",
                                        "HRFlowJobHandler_4", "hrmp-hbp-business", new Object[0]),
                                        inParamNameProp.getDisplayName().getLocaleValue(),
                                        paramName));
                    }
                } else if (value instanceof String) {
                    // 判断业务对象主键是否为字符串型
                    if (!(primaryKey instanceof VarcharProp)) {
                        throw new KDBizException(MessageFormat.format
                                (ResManager.loadKDString("{0}[{1}]传入的值类型错误,不能为字符串",
                                        "HRFlowJobHandler_5", "hrmp-hbp-business", new Object[0]),
                                        inParamNameProp.getDisplayName().getLocaleValue(),
                                        paramName));
                    }
                } else {
                    // Any other value type fails here; for example an Integer 5 is rejected even
                    // when the primary key is a long.
                    throw new KDBizException(MessageFormat.format
                            (ResManager.loadKDString("{0}[{1}]传入的值类型错误,需要为动态对象或对应主键类型的值",
                                    "HRFlowJobHandler_6", "hrmp-hbp-business", new Object[0]),
                                    inParamNameProp.getDisplayName().getLocaleValue(),
                                    paramName,
                                    inParamTypeProp.getDisplayName().getLocaleValue()));
                }
                break;
            case "date":
                // A string must parse with HRDateTimeUtils.parseDate; it is only parsed for the
                // check and the request still carries the original string.
                if (value instanceof String) {
                    try {
                        HRDateTimeUtils.parseDate(String.valueOf(value));
                    } catch (ParseException e) {
                        throw new KDBizException(MessageFormat.format
                                (ResManager.loadKDString("{0}[{1}]需要的值类型为日期,字符串值转换日期失败",
                                        "HRFlowJobHandler_7", "hrmp-hbp-business", new Object[0]),
                                        inParamNameProp.getDisplayName().getLocaleValue(),
                                        paramName));
                    }
                } else if (!(value instanceof Date)) {
                    throw new KDBizException(MessageFormat.format
                            (ResManager.loadKDString("{0}[{1}]传入的值类型错误,需要日期类型的值",
                                    "HRFlowJobHandler_8", "hrmp-hbp-business", new Object[0]),
                                    inParamNameProp.getDisplayName().getLocaleValue(),
                                    paramName));
                }
                break;
            case "number":
                if (value instanceof String) {
                    // 判断字符串是不是纯数字
                    if (!IS_NUMBER.matcher(String.valueOf(value)).matches()) {
                        throw new KDBizException(MessageFormat.format
                                (ResManager.loadKDString("{0}[{1}]传入的值类型错误,需要数值类型的值",
                                        "HRFlowJobHandler_9", "hrmp-hbp-business", new Object[0]),
                                        inParamNameProp.getDisplayName().getLocaleValue(),
                                        paramName));
                    }
                } else if (!(value instanceof Number)) {
                    throw new KDBizException(MessageFormat.format
                            (ResManager.loadKDString("{0}[{1}]传入的值类型错误,需要数值类型的值",
                                    "HRFlowJobHandler_9", "hrmp-hbp-business", new Object[0]),
                                    inParamNameProp.getDisplayName().getLocaleValue(),
                                    paramName));
                }
                break;
            case "boolean":
                if (value instanceof String) {
                    // "1" and "0" are mapped to "true" and "false", so only those four exact
                    // strings pass; "TRUE" or "yes" are rejected.
                    String booleanValue = "1".equals(value) ? "true" : ("0".equals(value) ? "false" : String.valueOf(value));
                    if (!"true".equals(booleanValue) && !"false".equals(booleanValue)) {
                        throw new KDBizException(MessageFormat.format
                                (ResManager.loadKDString("{0}[{1}]传入的值类型错误,需要布尔类型的值",
                                        "HRFlowJobHandler_10", "hrmp-hbp-business", new Object[0]),
                                        inParamNameProp.getDisplayName().getLocaleValue(),
                                        paramName));
                    }
                } else if (!(value instanceof Boolean)) {
                    throw new KDBizException(MessageFormat.format
                            (ResManager.loadKDString("{0}[{1}]传入的值类型错误,需要布尔类型的值",
                                    "HRFlowJobHandler_10", "hrmp-hbp-business", new Object[0]),
                                    inParamNameProp.getDisplayName().getLocaleValue(),
                                    paramName));
                }
                break;
            case "text":
            // Unknown parameter types are treated like text and require a String value.
            default:
                if (!(value instanceof String)) {
                    throw new KDBizException(MessageFormat.format
                            (ResManager.loadKDString("{0}[{1}]传入的值类型错误,需要字符串类型的值",
                                    "HRFlowJobHandler_11", "hrmp-hbp-business", new Object[0]),
                                    inParamNameProp.getDisplayName().getLocaleValue(),
                                    paramName));
                }

        }

    }

    /**
     * 检查动态对象属性值是否为空
     */
    private void checkDynamicPropIsNull(String propertyName, DynamicObject dy) {
        // A null object or an empty name passes without a check, so callers get no error for a job
        // that is not set.
        if (Objects.isNull(dy)
                || HRStringUtils.isEmpty(propertyName)) {
            return;
        }
        String property = propertyName;
        // Names may be dotted paths such as "bizcloud.number": the first segment is looked up here
        // and the rest is checked one level down.
        if (propertyName.contains(".")) {
            property = propertyName.split("\\.")[0];
        }
        IDataEntityType dataEntityType = dy.getDataEntityType();
        IDataEntityProperty entityProperty = dataEntityType.getProperties().get(property);
        // A first segment that is not a field of the object's entity is a configuration error and
        // throws rather than being treated as empty.
        if (Objects.isNull(entityProperty)) {
            throw new KDBizException(MessageFormat.format(ResManager.loadKDString("元数据[{0}]不存在字段[{1}]", "HRFlowJobHandler_12", "hrmp-hbp-business", new Object[0]),
                    dataEntityType.getDisplayName().getLocaleValue(),
                    property));
        }
        // For an entry field every row is checked with the remaining path, so an entry with no
        // rows passes.
        if (entityProperty instanceof EntryProp) {
            // 分录字段：逐行校验子字段
            DynamicObjectCollection entryDys = dy.getDynamicObjectCollection(entityProperty);
            for (DynamicObject entry : entryDys) {
                checkDynamicPropIsNull(propertyName.replace(property + ".", ""), entry);
            }
        } else if (entityProperty instanceof BasedataProp) {
            // A basedata field must reference a record; with "bizcloud.number" the cloud must be
            // set and then its number is checked inside the referenced record.
            DynamicObject baseDataDy = dy.getDynamicObject(entityProperty);
            if (Objects.isNull(baseDataDy)) {
                throw new KDBizException(MessageFormat.format(ResManager.loadKDString("[{0}]字段[{1}]的值不能为空", "HRFlowJobHandler_13", "hrmp-hbp-business", new Object[0]),
                        dataEntityType.getDisplayName().getLocaleValue(),
                        propertyName));
            }
            // 没有配置子属性时不需要在下一级校验非空
            if (HRStringUtils.isEmpty(propertyName.replace(property, ""))) {
                return;
            }
            checkDynamicPropIsNull(propertyName.replace(property + ".", ""), baseDataDy);
        } else {
            // 普通字段校验
            boolean isNull;
            // The empty rule depends on the field type: a long counts as empty when it is 0, a
            // text field when it is empty, and any other field when it is null. A job id of 0
            // therefore fails the "id" check.
            if (entityProperty instanceof LongProp) {
                isNull = dy.getLong(entityProperty) == 0L;
            } else if (entityProperty instanceof VarcharProp) {
                isNull = HRStringUtils.isEmpty(dy.getString(entityProperty));
            } else {
                isNull = Objects.isNull(dy.get(entityProperty));
            }
            if (isNull) {
                throw new KDBizException(MessageFormat.format(ResManager.loadKDString("[{0}]字段[{1}]的值不能为空", "HRFlowJobHandler_13", "hrmp-hbp-business", new Object[0]),
                        dataEntityType.getDisplayName().getLocaleValue(),
                        property));
            }
        }
    }


    /**
     * Returns the bound job with any status, times and error message written by this handler.
     */
    public DynamicObject getJob() {
        return job;
    }

    public RequestContext getContext() {
        return context;
    }

    /**
     * 转换执行结果对象类型
     */
    private HRFlowJobResponse getHrFlowJobResponse(HRJobServiceResult result) {
        // Maps the service result onto the response, keeping its data, code, message and mode.
        HRFlowJobResponse response;
        if (Objects.isNull(result)) {
            // 业务接口返回结果为空时不报错，返回空响应
            response = HRFlowJobResponse.empty();
        } else {
            response = new HRFlowJobResponse(result.getReturnData(), result.getReturnCode(), result.getMessage(), result.getServiceMode());
            // Success with end set gives RUN_SUCCESS, success without end keeps RUNNING, and any
            // failure gives RUN_FAIL regardless of end.
            if (result.isSuccess()) {
                if (result.isEnd()) {
                    response.setJobStatus(FlowJobStatusEnum.STATUS_RUN_SUCCESS);
                } else {
                    response.setJobStatus(FlowJobStatusEnum.STATUS_RUNNING);
                }
            } else {
                response.setJobStatus(FlowJobStatusEnum.STATUS_RUN_FAIL);
            }
        }
        return response;
    }

    /**
     * 通过反射调用插件对象方法
     */
    private HRJobServiceResult invokePluginMethod(HRFlowJobRequest rq, DynamicObject sysAbility, String pluginMethod) {

        String pluginPath = sysAbility.getString("serviceorpluginname");
        try {
            // A new instance is created for each call, so the plug-in keeps no state between
            // execute and query. The class needs an accessible no-argument constructor and a
            // public method named pluginMethod that takes exactly one HRJobServiceRequest.
            Class<?> clazz = ClassManager.forName(pluginPath);
            Object pluginObj = clazz.newInstance();
            Method method = clazz.getMethod(pluginMethod, HRJobServiceRequest.class);
            HRJobServiceRequest request = this.buildRequest(rq);
            // The return value is cast to HRJobServiceResult; a null return passes through and
            // later becomes an empty response.
            return (HRJobServiceResult)method.invoke(pluginObj, request);
        } catch (InstantiationException | IllegalAccessException e) {
            // Each reflection failure is rethrown as a business exception naming the class path,
            // and the method name where it applies; execute then records that text as the job's
            // error.
            throw new KDBizException(MessageFormat.format(ResManager.loadKDString("路径[{0}]class对象创建实例失败", "HRFlowJobHandler_14", "hrmp-hbp-business", new Object[0]),
                    pluginPath));
        } catch (NoSuchMethodException e) {
            throw new KDBizException(MessageFormat.format(ResManager.loadKDString("路径[{0}]class对象获取插件方法[{1}]对象失败", "HRFlowJobHandler_15", "hrmp-hbp-business", new Object[0]),
                    pluginPath,
                    pluginMethod));
        } catch (InvocationTargetException e) {
            throw new KDBizException(MessageFormat.format(ResManager.loadKDString("路径[{0}]class对象执行插件方法[{1}]失败", "HRFlowJobHandler_16", "hrmp-hbp-business", new Object[0]),
                    pluginPath,
                    pluginMethod));
        }
    }

    /**
     * 调用业务服务方法
     *
     * @param rq 请求参数
     * @param sysAbility 能力
     * @param serviceMethod 能力方法
     * @return HRJobServiceResult
     */
    private HRJobServiceResult invokeBizService(HRFlowJobRequest rq, DynamicObject sysAbility, String serviceMethod) {
        // Cloud and app numbers are lower-cased with Locale.ROOT so the result does not depend on
        // the server locale; for example "HR" becomes "hr". The service name is passed unchanged.
        String cloudNumber = sysAbility.getDynamicObject("bizcloud").getString("number").toLowerCase(Locale.ROOT);
        String appNumber = sysAbility.getDynamicObject("bizapp").getString("number").toLowerCase(Locale.ROOT);
        String serviceName = sysAbility.getString("serviceorpluginname");
        HRJobServiceRequest request = this.buildRequest(rq);
        // serviceMethod is "executeService" from execute or "query" from query, and the untyped
        // result is cast to HRJobServiceResult.
        return (HRJobServiceResult) HRMServiceHelper.invokeBizService(cloudNumber, appNumber, serviceName, serviceMethod, request);
    }

    /**
     * 检查请求参数
     */
    private void checkRequestParam(HRFlowJobRequest rq) {
        // Either jobActionType or flowJobEntryId identifies the action entry; a request without
        // both is rejected before the job is inspected.
        if (Objects.isNull(rq)) {
            throw new KDBizException(ResManager.loadKDString("HRFlowJobRequest为空", "HRFlowJobHandler_17", "hrmp-hbp-business", new Object[0]));
        }
        String jobActionType = rq.getJobActionType();
        Long flowJobEntryId = rq.getFlowJobEntryId();
        if (HRStringUtils.isEmpty(jobActionType) && Objects.isNull(flowJobEntryId)) {
            throw new KDBizException(ResManager.loadKDString("[jobActionType]或[flowJobEntryId]不能都为空", "HRFlowJobHandler_18", "hrmp-hbp-business", new Object[0]));
        }
        // The job must have a non-zero id and current flow instance id before any action is
        // selected.
        this.checkDynamicPropIsNull("id", job);
        this.checkDynamicPropIsNull("curjobflowinsid", job);
        DynamicObjectCollection jobActionDys = job.getDynamicObjectCollection("jobaction");

        // Both maps keep entries in collection order, so with duplicate action types or ids the
        // first matching row wins.
        Map<String, List<DynamicObject>> actionTypeToJobActionDyMap = jobActionDys.stream().collect(Collectors.groupingBy(dy -> dy.getString("actiontype")));
        Map<Long, List<DynamicObject>> idToJobActionDyMap = jobActionDys.stream().collect(Collectors.groupingBy(dy -> dy.getLong("id")));
        // When both jobActionType and flowJobEntryId are given, only jobActionType is used for the
        // lookup, and the entry id is ignored. The action of an earlier request is not reused.
        jobAction = null;
        if (HRStringUtils.isNotEmpty(jobActionType)) {
            List<DynamicObject> dys = actionTypeToJobActionDyMap.get(jobActionType);
            if (Objects.nonNull(dys)
                    && dys.size() > 0) {
                jobAction = dys.get(0);
            }
        } else if (Objects.nonNull(flowJobEntryId)){
            List<DynamicObject> dys = idToJobActionDyMap.get(flowJobEntryId);
            if (Objects.nonNull(dys)
                    && dys.size() > 0) {
                jobAction = dys.get(0);
            }
        }
        // The lookup fails both when the key is unknown and when the job has no action rows; the
        // message shows the action type field label.
        if (Objects.isNull(jobAction)) {
            DynamicProperty actionTypeProp = jobActionDys.getDynamicObjectType().getProperty("actiontype");
            throw new KDBizException(MessageFormat.format(ResManager.loadKDString("根据[{0}]或分录行id获取对应的分录动态对象为空", "HRFlowJobHandler_19", "hrmp-hbp-business", new Object[0]),
                    actionTypeProp.getDisplayName().getLocaleValue()));
        }
        // 实体能力动态对象校验
        this.checkInParam(jobAction, rq);
    }

    /**
     * 更新作业实例状态
     */
    private void updateJobStatus(String jobStatus, boolean isEnd, String errorMsg) {
        // Without a bound job nothing is changed or saved.
        if (Objects.nonNull(this.job)) {
            this.job.set("jobstatus", jobStatus);
            // isEnd chooses the timestamp: false marks the start of a run and true marks its end,
            // each with the current server time.
            if (isEnd) {
                this.job.set("endtime", new Date());
            } else {
                this.job.set("starttime", new Date());
            }
            // A null or empty message leaves any earlier error text in place, so a later success
            // does not clear it.
            if (HRStringUtils.isNotEmpty(errorMsg)) {
                LargeTextProp property = (LargeTextProp) this.job.getDataEntityType().getProperties().get("errormsg");
                // The short field is cut to the errormsg property's maximum length, while
                // errormsg_tag keeps the full text; with a 2000 limit a 5000-character trace keeps
                // its first 2000 characters in errormsg. The cast requires errormsg to be a
                // LargeTextProp.
                int maxLength = property.getMaxLength();
                this.job.set("errormsg", errorMsg.substring(0, Math.min(errorMsg.length(), maxLength)));
                this.job.set("errormsg_tag", errorMsg);
            }
            // Every status change is saved right away through FlowJobHelper, so a run stores at
            // least two updates: running at the start and the final state at the end.
            FlowJobHelper.updateFlowJobStatus(this.job);
        }
    }
}
