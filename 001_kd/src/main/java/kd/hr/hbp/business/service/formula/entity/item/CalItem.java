/*
 * Describes a formula calculation item as a tree node that carries a data type, custom and global
 * flags, an item type (BASIC unless changed), and where its value is read from: an entity number,
 * a property field, a sort string and query filters. Filters are held as QFilter objects and as
 * serialized strings. setqFilters fills both forms, setSerializeQFilters sets only the strings,
 * and getqFilters prefers the strings whenever any exist. The unique code goes through the final
 * setUniqueCode, which throws KDBizException when checkCodeValidate rejects it.
 */
package kd.hr.hbp.business.service.formula.entity.item;

import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.formula.enums.CalItemTypeEnum;
import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;

/**
 * @Description : 计算项实体
 */
public class CalItem extends TreeNodeItem{

    private static final long serialVersionUID = -555101180661151292L;
    /**
     * 是否为用户自定义(自定义字段)
     */
    protected boolean isCustomItem;
    /**
     * 是否全局有效
     */
    protected boolean isGlobalEffect;
    /**
     * 数据类型，ex：string/number
     */
    protected DataTypeEnum dataType;
    /**
     * 计算项类型
     */
    protected CalItemTypeEnum itemType = CalItemTypeEnum.BASIC;
    /**
     * 实体编号
     */
    protected String entityNumber;
    /**
     * 实体属性
     */
    protected String propertyField;
    /**
     * 取值条件
     */
    protected QFilter[] qFilters;

    /**
     * 排序字段
     */
    protected String orders;
    
    /**
     * 序列化的qFilters，存在时优先于qFilters
     */
    private List<String> serializeQFilters;
    /**
     * 是否检查时分秒，默认false
     */
    private boolean checkHourMinSec = false;

    /**
     * 是否可被赋值
     */
    private boolean isCanAssignment = true;

    /**
     * Both flags default to false here.
     */
    public CalItem(String itemCategory, String id, String parentId, String name, String uniqueCode, DataTypeEnum dataType) {
        this(itemCategory, id, parentId, name, uniqueCode, dataType, false, false);
    }
    public CalItem(String itemCategory, String id, String parentId, String name, String uniqueCode, DataTypeEnum dataType , boolean isCustomItem) {
        this(itemCategory, id, parentId, name, uniqueCode, dataType, isCustomItem, false);
    }
    /**
     * Same as the eight-argument constructor, but the two flags come before dataType; both are
     * booleans, so callers must keep their order straight.
     */
    public CalItem(String itemCategory, String id, String parentId, String name, String uniqueCode, boolean isCustomItem , boolean isGlobalEffect, DataTypeEnum dataType) {
        this(itemCategory, id, parentId, name, uniqueCode, dataType, isCustomItem, isGlobalEffect);
    }
    public CalItem(String itemCategory, String id, String parentId, String name, String uniqueCode,
                         DataTypeEnum dataType, boolean isCustomItem, boolean isGlobalEffect) {
        // Null goes to the parent constructor as the unique code, and the real code is then set
        // through setUniqueCode so it passes the same validation as later changes.
        super(itemCategory, id, parentId, name, null);
        setUniqueCode(uniqueCode);
        this.dataType = dataType;
        this.isCustomItem = isCustomItem;
        this.isGlobalEffect = isGlobalEffect;
    }

    public CalItem() {}

    public DataTypeEnum getDataType() {
        return dataType;
    }

    public void setDataType(DataTypeEnum dataType) {
        this.dataType = dataType;
    }

    public boolean isCustomItem() {
        return isCustomItem;
    }

    public void setCustomItem(boolean isCustomItem) {
        this.isCustomItem = isCustomItem;
    }

    public boolean isGlobalEffect() {
        return isGlobalEffect;
    }

    public void setGlobalEffect(boolean isGlobalEffect) {
        this.isGlobalEffect = isGlobalEffect;
    }

    public CalItemTypeEnum getItemType() {
        return itemType;
    }

    public void setItemType(CalItemTypeEnum itemType) {
        this.itemType = itemType;
    }

    public String getEntityNumber() {
        return this.entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getPropertyField() {
        return this.propertyField;
    }

    public void setPropertyField(String propertyField) {
        this.propertyField = propertyField;
    }

    public QFilter[] getqFilters() {
        // A non-empty serialized list wins over the stored array, and a fresh QFilter array is
        // built from the strings on every call. With a null or empty list, the stored qFilters
        // array is returned, which may itself be null.
        if (serializeQFilters != null && serializeQFilters.size() > 0) {
            return serializeQFilters.stream().map(QFilter::fromSerializedString).toArray(QFilter[]::new);
        }
        return qFilters;
    }

    /**
     * Keeps both forms in step. Null or empty input clears any earlier serialized list.
     * Elements must be non-null, or toSerializedString
     * fails.
     */
    public void setqFilters(QFilter[] qFilters) {
        this.qFilters = qFilters;
        if (qFilters != null && qFilters.length > 0) {
            this.serializeQFilters = Lists.newArrayListWithExpectedSize(qFilters.length);
            for (QFilter filter : qFilters) {
                this.serializeQFilters.add(filter.toSerializedString());
            }
        } else {
            this.serializeQFilters = null;
        }
    }
    
    public List<String> getSerializeQFilters() {
        return serializeQFilters;
    }
    
    /**
     * Only the string form changes and qFilters is left as it was, so the two can disagree;
     * getqFilters then reports the strings whenever the list is non-empty.
     */
    public void setSerializeQFilters(List<String> serializeQFilters) {
        this.serializeQFilters = serializeQFilters;
    }

    public String getOrders() {
        return this.orders;
    }

    public void setOrders(String orders) {
        this.orders = orders;
    }

    public boolean isCheckHourMinSec() {
        return checkHourMinSec;
    }

    public void setCheckHourMinSec(boolean checkHourMinSec) {
        this.checkHourMinSec = checkHourMinSec;
    }

    public boolean isCanAssignment() {
        return isCanAssignment;
    }

    public void setCanAssignment(boolean canAssignment) {
        isCanAssignment = canAssignment;
    }

    @Override
    public final void setUniqueCode(String uniqueCode) {
        // Final, so subclasses cannot replace the check the constructors depend on. For example,
        // "base_salary$1" is accepted, while "base-salary" fails with a message that embeds the
        // rejected code. Null or empty codes are accepted, and so is any code while
        // checkUniqueCode is false.
        if (checkCodeValidate(uniqueCode)) {
            this.uniqueCode = uniqueCode;
        }
        else {
            throw new KDBizException(MessageFormat.format(ResManager.loadKDString("uniqueCode的值{0}不规范,uniqueCode只支持$_以及英文和数字。", "CalItem_0", "hrmp-hbp-business", new Object[0]), uniqueCode));
        }
    }
}
