// Stand-in of the host platform class kd.bos.servicehelper.operation.OperationServiceHelper, written from this project's callers.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.exception.KDException;

/**
 * Runs an operation the way the host does. The operation's definition comes from
 * EntityMetadataCache.getDataEntityOperate(entity, opKey): "key", "type", "plugins" and "validators"
 * (class names), optionally "name" and "parameter". Order: onPreparePropertys, onAddValidators, the
 * validators by priority (rows with errors drop out), beforeExecuteOperationTransaction, the status or enable value of the type,
 * beginOperationTransaction, the save or delete that the type implies, endOperationTransaction,
 * afterExecuteOperationTransaction, onReturnOperation. One OperateOption is shared throughout.
 */
public class OperationServiceHelper {

    private OperationServiceHelper() {
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
                                                 OperateOption option) {
        OperationResult result = new OperationResult();
        OperateOption opOption = option != null ? option : OperateOption.create();
        Map<String, Object> operate;
        MainEntityType entityType;
        try {
            operate = EntityMetadataCache.getDataEntityOperate(entityNumber, operationKey);
            entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        } catch (KDException e) {
            operate = null;
            entityType = null;
        }
        if (operate == null) {
            return fail(result, String.format("Operation \"%s\" of entity \"%s\" is not defined.", operationKey, entityNumber));
        }
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        for (String className : names(operate.get("plugins"))) {
            AbstractOperationServicePlugIn plugin = create(className, AbstractOperationServicePlugIn.class);
            plugin.initialize(entityType, opOption);
            plugins.add(plugin);
        }
        try {
            run(operationKey, entityType, operate, dataEntities, opOption, plugins, result);
        } catch (KDException e) {
            result.getAllErrorInfo().add(new OperateErrorInfo(e.getErrorCode() == null ? "" : e.getErrorCode().getCode(),
                    e.getMessage(), null));
            fail(result, e.getMessage());
        }
        ReturnOperationArgs returnArgs = new ReturnOperationArgs(result);
        plugins.forEach(p -> p.onReturnOperation(returnArgs));
        return result;
    }

    private static void run(String operationKey, MainEntityType entityType, Map<String, Object> operate,
                            DynamicObject[] dataEntities, OperateOption option,
                            List<AbstractOperationServicePlugIn> plugins, OperationResult result) {
        PreparePropertysEventArgs prepareArgs = new PreparePropertysEventArgs(new ArrayList<>(entityType.getFields().keySet()));
        plugins.forEach(p -> p.onPreparePropertys(prepareArgs));

        List<AbstractValidator> listed = new ArrayList<>();
        for (String className : names(operate.get("validators"))) {
            listed.add(create(className, AbstractValidator.class));
        }
        AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs(listed);
        plugins.forEach(p -> p.onAddValidators(validatorArgs));

        DynamicObject[] rows = validate(entityType, operate, dataEntities, option, validatorArgs.getValidators(), result);
        if (rows.length == 0) {
            result.setSuccess(result.getValidateResult().getValidateErrors().isEmpty());
            return;
        }

        // Every plug-in sees the hook (later ones may look at isCancel); a cancel stops the operation after it.
        BeforeOperationArgs beforeArgs = new BeforeOperationArgs(operationKey, rows);
        plugins.forEach(p -> p.beforeExecuteOperationTransaction(beforeArgs));
        if (beforeArgs.isCancel()) {
            fail(result, String.format("Operation \"%s\" was cancelled.", operationKey));
            return;
        }
        // The status or enable value the operation sets is on the rows when the transaction begins.
        stamp(String.valueOf(operate.get("type")), entityType, beforeArgs.getDataEntities());
        // In this stub the begin and end transaction hooks run without any database transaction,
        // so rows already saved stay saved when a later step throws, while the host wraps this
        // stretch in a transaction that is rolled back on failure.
        BeginOperationTransactionArgs beginArgs = new BeginOperationTransactionArgs(operationKey, beforeArgs.getDataEntities());
        plugins.forEach(p -> p.beginOperationTransaction(beginArgs));
        if (beginArgs.isCancelOperation()) {
            fail(result, String.format("Operation \"%s\" was cancelled.", operationKey));
            return;
        }
        rows = beginArgs.getDataEntities();
        result.getSuccessPkIds().addAll(execute(String.valueOf(operate.get("type")), entityType, rows));

        EndOperationTransactionArgs endArgs = new EndOperationTransactionArgs(operationKey, rows);
        plugins.forEach(p -> p.endOperationTransaction(endArgs));
        AfterOperationArgs afterArgs = new AfterOperationArgs(operationKey, rows);
        plugins.forEach(p -> p.afterExecuteOperationTransaction(afterArgs));

        if (result.getValidateResult().getValidateErrors().isEmpty()) {
            result.setSuccess(true);
        }
    }

    /** Runs the validators over all rows and returns the rows that came through without errors. */
    private static DynamicObject[] validate(MainEntityType entityType, Map<String, Object> operate,
                                            DynamicObject[] dataEntities, OperateOption option,
                                            List<AbstractValidator> validators, OperationResult result) {
        ExtendedDataEntity[] rows = new ExtendedDataEntity[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            rows[i] = new ExtendedDataEntity(dataEntities[i], i);
        }
        ValidateContext context = new ValidateContext(entityType, operate, option);
        ValidateResultCollection results = context.getValidateResults();
        List<AbstractValidator> ordered = validators.stream()
                .sorted(Comparator.comparing(AbstractValidator::getValidatePriority))
                .collect(Collectors.toList());
        for (AbstractValidator validator : ordered) {
            validator.initialize(context, rows);
            validator.initializeConfiguration();
            if (rows.length > 0) {
                validator.validate();
            }
            ValidateResult own = validator.getValidateResult();
            if (own != null && !own.getAllErrorInfo().isEmpty()) {
                results.getValidateErrors().add(own);
            }
        }
        result.setValidateResult(results);
        if (!results.getValidateErrors().isEmpty()) {
            result.setMessage(results.getValidateErrors().stream()
                    .flatMap(r -> r.getAllErrorInfo().stream())
                    .map(OperateErrorInfo::getMessage)
                    .collect(Collectors.joining("; ")));
        }
        Set<Integer> failed = results.getErrorDataIndexs();
        ordered.forEach(v -> v.getFalseDataEntities().forEach(r -> failed.add(r.getDataEntityIndex())));
        return Arrays.stream(rows)
                .filter(r -> !failed.contains(r.getDataEntityIndex()))
                .map(ExtendedDataEntity::getDataEntity)
                .toArray(DynamicObject[]::new);
    }

    /** Saves or deletes the rows as the operation type implies; returns the primary keys done. */
    private static List<Object> execute(String type, MainEntityType entityType, DynamicObject[] rows) {
        switch (type) {
            case "delete":
                Object[] pks = Arrays.stream(rows).map(DynamicObject::getPkValue).toArray();
                DeleteServiceHelper.delete(entityType, pks);
                return Arrays.asList(pks);
            case "submit":
            case "audit":
            case "unsubmit":
            case "unaudit":
            case "enable":
            case "disable":
            case "save":
                return save(rows);
            default:
                // Operations of other types (donothing ...) store nothing themselves; their plug-ins do the work.
                return Arrays.stream(rows).map(DynamicObject::getPkValue).collect(Collectors.toList());
        }
    }

    /** Sets the status or enable value that the operation type stands for. */
    private static void stamp(String type, MainEntityType entityType, DynamicObject[] rows) {
        switch (type) {
            case "submit":
                setStatus(entityType, rows, "B");
                break;
            case "audit":
                setStatus(entityType, rows, "C");
                break;
            case "unsubmit":
            case "unaudit":
                setStatus(entityType, rows, "A");
                break;
            case "enable":
                set(rows, "enable", "1");
                break;
            case "disable":
                set(rows, "enable", "0");
                break;
            default:
        }
    }

    private static List<Object> save(DynamicObject[] rows) {
        List<Object> pks = new ArrayList<>();
        for (Object saved : SaveServiceHelper.save(rows)) {
            pks.add(saved instanceof DynamicObject ? ((DynamicObject) saved).getPkValue() : saved);
        }
        return pks;
    }

    /** The bill status field of a bill, else a field "status", if the entity has one. */
    private static void setStatus(MainEntityType entityType, DynamicObject[] rows, String value) {
        String field = entityType instanceof BillEntityType ? ((BillEntityType) entityType).getBillStatus() : null;
        set(rows, field != null && entityType.getProperties().containsKey(field) ? field : "status", value);
    }

    private static void set(DynamicObject[] rows, String field, String value) {
        for (DynamicObject row : rows) {
            if (row.getDataEntityType().getProperties().containsKey(field)) {
                row.set(field, value);
            }
        }
    }

    private static OperationResult fail(OperationResult result, String message) {
        result.setSuccess(false);
        result.setMessage(message);
        return result;
    }

    @SuppressWarnings("unchecked")
    private static List<String> names(Object value) {
        return value == null ? new ArrayList<>() : (List<String>) value;
    }

    private static <T> T create(String className, Class<T> base) {
        try {
            return base.cast(Class.forName(className).getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + className + ": " + e, e);
        }
    }
}
