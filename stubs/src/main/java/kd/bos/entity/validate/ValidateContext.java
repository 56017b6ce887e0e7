// Stand-in of the host platform class kd.bos.entity.validate.ValidateContext, written from this project's callers.
package kd.bos.entity.validate;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.MainEntityType;

/** What the validators of one operation share: the entity, the operation, its option and the results so far. */
public class ValidateContext {

    private final MainEntityType subEntityType;
    private final Map<String, Object> operateMetaMap;
    private final OperateOption option;
    private final ValidateResultCollection validateResults = new ValidateResultCollection();

    public ValidateContext(MainEntityType entityType, Map<String, Object> operateMetaMap, OperateOption option) {
        this.subEntityType = entityType;
        this.operateMetaMap = operateMetaMap;
        this.option = option;
    }

    public String getEntityNumber() {
        return subEntityType.getName();
    }

    public MainEntityType getSubEntityType() {
        return subEntityType;
    }

    /** The operation's definition: key, type, name, parameter, plugins, validators ... */
    public Map<String, Object> getOperateMetaMap() {
        return operateMetaMap;
    }

    public String getOperateKey() {
        return (String) operateMetaMap.get("key");
    }

    public OperateOption getOption() {
        return option;
    }

    public ValidateResultCollection getValidateResults() {
        return validateResults;
    }
}
