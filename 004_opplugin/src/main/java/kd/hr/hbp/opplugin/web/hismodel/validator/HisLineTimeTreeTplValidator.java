/*
 * Checks operations on tree-structured data with dated versions, picking the check by operation
 * key. On save and the confirm-change operations, each row's effective start date must not be
 * earlier than its parent's. On history disable, it works out a disable date and finds the
 * descendant versions of every selected node through a long-number pattern query. It then rejects
 * the disable when that date falls before the effective start of the node or of any descendant
 * that is not pending. The long-number delimiter and the first filter pattern are read from the
 * first selected row, so all rows are expected to share one entity type.
 */
package kd.hr.hbp.opplugin.web.hismodel.validator;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.ParseException;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.domain.model.newhismodel.HisBaseBo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 历史版本树型模型校验
 */
public class HisLineTimeTreeTplValidator extends AbstractValidator {
	/**
	 * Used only to log a disable date option that cannot be parsed; the operation then continues
	 * with the date left null.
	 */
	private static final Log LOGGER = LogFactory.getLog(HisLineTimeTreeTplValidator.class);
    @Override
    public void validate() {
        String operateKey = getOperateKey();

        // Operation keys not listed here pass without any check.
        switch (operateKey) {
            case "save":
            case "confirmchange":
            case "confirmchangenoaudit":
                this.validateEffDate();
                break;
	        case "his_disable":
                // The disable date arrives as a string variable of the operation option, and null
                // is returned when the caller did not set it.
                String hisDisableDate = getOption().getVariableValue("hisDisableDate",
                        null);
                // setDisableDate records whether a value was supplied at all, while disableDate
                // stays null both when none was supplied and when parsing failed;
                // validateDisableDataOp treats either case as a request for a default date.
                boolean setDisableDate = true;
                Date disableDate = null;
                //历史再次禁用时，禁用日期可以为空，后台给个默认值
                if (HRStringUtils.isNotEmpty(hisDisableDate)) {
                    try {
                        disableDate = HRDateTimeUtils.parseDate(hisDisableDate);
                    } catch (ParseException ex) {
                        LOGGER.error(ex);
                    }
                } else {
                    setDisableDate = false;
                }
                // Gets one entry per selected row id; a row with no descendant versions keeps a
                // null value, which tells validateDisableDataOp to skip its child check.
                Map<Object, DynamicObjectCollection> nodeChildrenMap = Maps.newHashMapWithExpectedSize(16);
                queryChildren(nodeChildrenMap);
                // Receives the disable date that applies to each descendant id; a pending
                // descendant that starts later gets its own start date instead.
                Map<Object, Date> childrenDisableDateMap = Maps.newHashMapWithExpectedSize(16);

                this.validateDisableDataOp(setDisableDate, disableDate,  nodeChildrenMap, childrenDisableDateMap);
                break;
            default:
                break;
        }
    }

    /**
     * 查询子节点列表
     * @param nodeChildrenMap 节点-子节点列表
     */
    private void queryChildren(Map<Object, DynamicObjectCollection> nodeChildrenMap) {
        String longNumberDLM = this.getLongNumberDLM();
        // The first row seeds the filter, and the loop below adds the same two patterns for each
        // further row.
        String number = getDataEntities()[0].getDataEntity().getString("number");

        // Matches versions whose long number starts with this node's number followed by the
        // delimiter, or contains it between delimiters, so descendants at any depth are found.
        // With number "A01" and delimiter "." the patterns are "A01.%" and "%.A01.%", which match
        // "A01.B02" and "X.A01.B02.C03".
        QFilter longNumberQFilter = new QFilter("longnumber", "like", number + longNumberDLM + "%")
                .or(new QFilter("longnumber", "like", "%" + longNumberDLM + number + longNumberDLM + "%"));
        // Every selected row gets a placeholder entry even when no descendant is found for it.
        nodeChildrenMap.put(this.getDataEntities()[0].getBillPkId(), null);

        for (int i = 1; i < getDataEntities().length; i++) {
            number = getDataEntities()[i].getDataEntity().getString("number");
            longNumberQFilter.or(new QFilter("longnumber", "like", number + longNumberDLM + "%"));
            longNumberQFilter.or(new QFilter("longnumber", "like", "%" + longNumberDLM + number + longNumberDLM + "%"));
            nodeChildrenMap.put(getDataEntities()[i].getBillPkId(), null);
        }

        // Only non-current version records are matched, and only those that are effecting, pending
        // or invalided, so temporary versions of descendants play no part.
        QFilter versionQFilter = new QFilter("iscurrentversion", "=", '0');
        QFilter dataStatusFilter = new QFilter("datastatus", "in",
                Stream.of(EnumHisDataVersionStatus.EFFECTING.getStatus(),
                                EnumHisDataVersionStatus.TO_BE_EFFECT.getStatus(),
                                EnumHisDataVersionStatus.INVALIDED.getStatus())
                        .collect(Collectors.toSet()));

        HRBaseServiceHelper helper = new HRBaseServiceHelper(this.getEntityKey());
        // One record comes back per matching version, so a descendant with several versions
        // appears several times with the same boid.
        DynamicObjectCollection versionDys = helper.queryOriginalCollection("boid, longnumber", new QFilter[]{longNumberQFilter, versionQFilter, dataStatusFilter});
        // With no matches every entry in nodeChildrenMap stays null and no child check runs later.
        if (versionDys.isEmpty()) {
            return;
        }

        // Maps each selected row id to the boids found below it; the set collapses several
        // versions of one descendant into a single entry.
        Map<Object, Set<Object>> nodeChildrenBoIdMap = Maps.newHashMapWithExpectedSize(nodeChildrenMap.size());
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            number = dataEntity.getDataEntity().getString("number");
            for (DynamicObject versionDy : versionDys) {
                String longNumber = versionDy.getString("longnumber");
                // Each returned version is assigned to every selected node whose number, followed by
                // the delimiter, appears as a whole segment of its long number.
                if (longNumber.startsWith(number + longNumberDLM)
                        || longNumber.contains(longNumberDLM + number + longNumberDLM)) {
                    // The first time, getOrDefault hands back a fresh set and putIfAbsent stores
                    // it, so later matches for the same row keep adding to that stored set.
                    Set<Object> boIds = nodeChildrenBoIdMap.getOrDefault(dataEntity.getBillPkId(), Sets.newHashSetWithExpectedSize(16));
                    boIds.add(versionDy.get("boid"));
                    nodeChildrenBoIdMap.putIfAbsent(dataEntity.getBillPkId(), boIds);
                }
            }
        }

        // The boids of all matched versions are used as ids to load the descendant records whose
        // start date, status and name the disable check and its messages need.
        Set<Object> boIds = versionDys.stream().map(versionDy -> versionDy.get("boid")).collect(Collectors.toSet());
        DynamicObjectCollection children = helper.queryOriginalCollection("id, number, name, bsed, firstbsed, datastatus, iscurrentversion", new QFilter[]{new QFilter("id", "in", boIds)});
        Map<Object, DynamicObject> childrenMap = children.stream().collect(Collectors.toMap(dy -> dy.get("id"), dy -> dy));
        // Rebuilds each node's descendant list from the loaded records, replacing the null
        // placeholder for nodes that had matches.
        nodeChildrenBoIdMap.forEach((dataId, childrenIds) -> {
            DynamicObjectCollection dys = new DynamicObjectCollection();
            for (Object childrenId : childrenIds) {
                dys.add(childrenMap.get(childrenId));
            }
            nodeChildrenMap.put(dataId, dys);
        });
    }

    /**
     * 历史禁用操作校验
     */
    private void validateDisableDataOp(boolean setDisableDate, Date disableDate,
                                       Map<Object, DynamicObjectCollection> nodeChildrenMap,
                                       Map<Object, Date> childrenDisableDateMap) {
        ExtendedDataEntity[] dataCol = getDataEntities();
        HisBaseBo hisBo = new HisBaseBo();
        hisBo.setEntityNumber(dataCol[0].getDataEntity().getDataEntityType().getName());
        // Errors are attached to the selected row itself, including errors caused by one of its
        // descendants.
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObjectCollection children = nodeChildrenMap.get(dataEntity.getBillPkId());
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            Date effStartDate = dynamicObject.getDate("bsed");
            //临时版本无需校验
            if (!EnumHisDataVersionStatus.TEMP.getStatus().equals(dynamicObject.getString("datastatus"))
                    && effStartDate != null) {
                //未设置禁用日期或者禁用日期为空
                if (!setDisableDate || disableDate == null) {
                    // A pending row defaults to its own start date, so the comparison below cannot
                    // fail for it; any other row defaults to the start of today in the server's
                    // default time zone.
                    if (HRStringUtils.equals(dynamicObject.getString("datastatus"), EnumHisDataVersionStatus.TO_BE_EFFECT.getStatus())) {
                        disableDate = dynamicObject.getDate("bsed");
                    } else {
                        disableDate = getToday();
                    }
                }
                // Example: an effecting row whose current version starts tomorrow, disabled with
                // the default of today, has a disable date one day earlier than its start date and
                // is rejected.
                if (disableDate.getTime() < effStartDate.getTime()) {
                    // 节点待生效
                    if (EnumHisDataVersionStatus.TO_BE_EFFECT.getStatus().equals(dynamicObject.getString("datastatus"))) {
                        this.addErrorMessage(dataEntity,
                                String.format(ResManager.loadKDString("禁用失败，禁用日期早于此数据的生效日期：%s。", "HisLineTimeTreeTplValidator_02",  
                                                "hrmp-hbp-opplugin", new Object[0]),
                                        HRDateTimeUtils.format(effStartDate, "yyyy-MM-dd")));
                    } else {
                        this.addErrorMessage(dataEntity,
                                String.format(ResManager.loadKDString("禁用失败，禁用日期早于此数据的当前生效中数据版本的生效日期：%s。", "HisLineTimeTreeTplValidator_03",  
                                                "hrmp-hbp-opplugin", new Object[0]),
                                        HRDateTimeUtils.format(effStartDate, "yyyy-MM-dd")));
                    }
                }
                // 没有子节点时无需校验子节点
                if (children == null) {
                    continue;
                }
                for (DynamicObject child : children) {
                    // Each descendant first inherits the node's disable date.
                    childrenDisableDateMap.put(child.get("id"), disableDate);
                    effStartDate = child.getDate("bsed");
                    // A pending descendant that starts after the disable date is not an error, and
                    // its disable date moves to its own start date; any other descendant starting
                    // later blocks the node.
                    if (disableDate.getTime() < effStartDate.getTime()) {
                        if (EnumHisDataVersionStatus.TO_BE_EFFECT.getStatus().equals(child.getString("datastatus"))) {
                            childrenDisableDateMap.put(child.get("id"), effStartDate);
                        } else {
                            this.addErrorMessage(dataEntity,
                                    String.format(ResManager.loadKDString("禁用失败，禁用日期早于子节点“%1$s”的当前生效中数据版本的生效日期：%2$s。", "HisLineTimeTreeTplValidator_04",  
                                                    "hrmp-hbp-opplugin", new Object[0]), child.getString("name"),
                                            HRDateTimeUtils.format(effStartDate, "yyyy-MM-dd")));
                        }
                    }
                }
            }
        }
    }


    /**
     * Rejects a row whose effective start date is earlier than its parent's, because the parent
     * would not exist for part of the row's validity. Example: a child starting five days before
     * its parent fails, while equal start dates pass. Rows without a parent are not checked.
     */
    private void validateEffDate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            DynamicObject parent = (DynamicObject)dynamicObject.get("parent");
            if (parent != null) {
                ILocaleString name = parent.getLocaleString("name");
                Date parentStartDate = parent.getDate("bsed");
                Date currentStartDate = dynamicObject.getDate("bsed");
                if (currentStartDate.getTime() < parentStartDate.getTime()) {
                    this.addErrorMessage(dataEntity,
                            String.format(ResManager.loadKDString("在有效期内，上级“%s”不存在。", "HisLineTimeTreeTplValidator_01", 
                                            "hrmp-hbp-opplugin", new Object[0]), name));
                }
            }
        }

    }

    /**
     * Returns local midnight of the current day by removing the time of day after shifting by the
     * default zone's raw offset, so daylight saving is not taken into account. Example: at a raw
     * offset of 8 hours (28,800,000 ms) and a local time of 10:30, the remainder is 37,800,000 ms,
     * and subtracting it gives 00:00 local.
     */
    private Date getToday() {
        long current = System.currentTimeMillis();
        long dayTime = current - (current + TimeZone.getDefault().getRawOffset()) % 86400000L;
        return new Date(dayTime);
    }

    /**
     * Uses the delimiter configured on the entity's parent property and falls back to a dot when
     * the entity type has no parent property; the cast requires that property to be a
     * ParentBasedataProp.
     */
    private String getLongNumberDLM() {
        String longNumberDLM = ".";
        IDataEntityProperty parent = this.getDataEntities()[0].getDataEntity()
                .getDataEntityType().getProperties().get("parent");
        if (parent != null) {
            longNumberDLM = ((ParentBasedataProp)parent).getLongNumberDLM();
        }

        return longNumberDLM;
    }
}
