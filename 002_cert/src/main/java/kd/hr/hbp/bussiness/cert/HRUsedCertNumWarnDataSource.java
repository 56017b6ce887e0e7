/*
 * Turns license-group usage into early-warning rows and one merged notice. getData reads each
 * group's stored used count and decodes it. It combines that count with the group's purchase,
 * overflow and warning figures, gives the group a type (forbidden, exceed, warning or normal) with
 * a ready-made message, sorts the groups and writes them as hbss_certusedwarning rows.
 * getMergeMessage reads those rows back from the warning context. It lists their messages under a
 * greeting that names the root administrative organization, then adds a closing line chosen from
 * the first row's type and overflow percentage.
 */
package kd.hr.hbp.bussiness.cert;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.earlywarn.EarlyWarnContext;
import kd.bos.entity.earlywarn.warn.plugin.IEarlyWarnDataSource;
import kd.bos.entity.earlywarn.warn.plugin.IEarlyWarnMessageCompiler;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.bussiness.cert.model.HRCertGroup;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @desc 已占用证书数预警数据源信息，预警结果产生
 */
public final class HRUsedCertNumWarnDataSource implements IEarlyWarnDataSource, IEarlyWarnMessageCompiler {

    /**
     * Appended to integer percentages in messages, so a usedPct of 93 is shown as "93%".
     */
    private static final String PCT_SYMBOL = "%";
    /**
     * Line break placed after the greeting and after every line appended to the merged message.
     */
    private static final String SPLIT_SYMBOL = "\r\n";

    /**
     * Contributes no query filters; getData ignores its filter arguments and reads the counts
     * itself.
     */
    @Override
    public List<QFilter> buildFilter(String s, FilterCondition filterCondition, EarlyWarnContext earlyWarnContext) {
        return null;
    }

    @Override
    public DynamicObjectCollection getData(String filterEntityStr, List<QFilter> filters, EarlyWarnContext warnContext) {
        // 从DB查看每组证书的使用情况
        Map<String, String> groupCertUsedCountMap = HRCertManager.getCurrentCertCountFromDB();
        DynamicObjectCollection dynWarnColl = new DynamicObjectCollection();
        List<HRCertGroup> hrCertGroupList = new ArrayList<>(16);

        // Each map value is an encoded count. Groups whose decoded value is empty are skipped, so
        // they get no row and never appear in the message.
        groupCertUsedCountMap.forEach((groupId, usedCountStr) -> {
            String decodeUsedCountStr = HRCertUtils.decode4Cache(usedCountStr);
            if (HRStringUtils.isEmpty(decodeUsedCountStr)) {
                return;
            }
            // Groups are collected first and sorted afterwards by HRCertGroup's own ordering.
            // assembleWarningCollection then inspects only the first group after that sort.
            this.addCertGroupToList(hrCertGroupList, groupId, decodeUsedCountStr);
        });
        // 排序
        Collections.sort(hrCertGroupList);
        // 赋值预警表中的信息
        this.assembleWarningCollection(dynWarnColl, hrCertGroupList);
        return dynWarnColl;
    }

    /**
     * Builds one HRCertGroup from the decoded used count and the group's purchase, overflow,
     * warning and allowed-percentage figures, chooses its type and message, and appends it to the
     * shared list.
     */
    private void addCertGroupToList(List<HRCertGroup> hrCertGroupList, String groupId, String decodeUsedCountStr) {
        // 设置证书组的信息
        BigDecimal usedCountDecimal = new BigDecimal(decodeUsedCountStr);
        // intValue drops any fractional part. new BigDecimal throws NumberFormatException if the
        // decoded text is not a number.
        int usedCount = usedCountDecimal.intValue();
        // 获取购买数量
        int purchaseCount = HRCertCommonHelper.getPurchaseCount(groupId);
        // Groups with no purchased licenses are skipped, which also keeps both later divisions by
        // purchaseCount away from zero.
        if (purchaseCount <= 0) {
            return;
        }
        // 获取浮动的数量（考虑浮动时这个数量是正数）
        int overPctCount = HRCertManager.getOverPctCount(groupId, purchaseCount);
        // 提醒占用的数量
        int warningCount = HRCertManager.getWarningCount(purchaseCount);
        // 允许超出的比例
        int allowedOverPct = HRCertManager.getAllowedOverPct(groupId);
        // 证书名
        String groupName = HRCertUtils.getGroupName(groupId);
        // 表示一组证书信息的 HRCertGroup 对象
        HRCertGroup certGroup = new HRCertGroup();
        // 购买数量
        certGroup.setTotalNumber(purchaseCount);
        // 证书名
        certGroup.setGroupName(HRCertUtils.getGroupName(groupId));
        // 已使用
        certGroup.setUsedNumber(usedCount);
        // 允许超出比例
        certGroup.setAllowedOverPct(allowedOverPct);
        // 设置提醒占用的数量
        certGroup.setWarningNumber(warningCount);
        // 证书已使用比例,拿到整数比例
        int usedPct = usedCountDecimal.divide(BigDecimal.valueOf(purchaseCount), 2, RoundingMode.HALF_DOWN)
            .multiply(BigDecimal.valueOf(100)).intValue();
        // The share is rounded to two places with HALF_DOWN before scaling by 100. So 2 used of 3
        // gives 0.67 and a usedPct of 67, and 93 of 100 gives 93.
        certGroup.setUsedPct(usedPct);
        // 保留五位小数的比例
        BigDecimal usedPctDetail = usedCountDecimal.divide(BigDecimal.valueOf(purchaseCount), 5, RoundingMode.HALF_DOWN);
        // Five places keeps a finer share for the same input, e.g. 2 of 3 gives 0.66667.
        certGroup.setUsedPctDetail(usedPctDetail);

        String certUsedMsg;
        // Example with purchase 100 and an overflow count of 10: 111 used is forbidden; 105 used
        // is exceed, and its message reports an overage of 5 with the same wording as forbidden.
        // Otherwise the group is a warning if usage is at least warningCount, and normal if not.
        if (overPctCount > 0) {
            if (usedCount > purchaseCount + overPctCount) {
                // 此时已超出购买数量+浮动数量,设置禁用
                certUsedMsg = this.getForbiddenString(usedCount, purchaseCount, groupName);
                certGroup.setGroupInfoType(HRCertPromptInfoTypeEnum.FORBIDDEN.getName());
            } else if (usedCount > purchaseCount) {
                // 此时购买数量<已使用数量<=购买数量+浮动数量,设置超出
                certUsedMsg = this.getForbiddenString(usedCount, purchaseCount, groupName);
                certGroup.setGroupInfoType(HRCertPromptInfoTypeEnum.EXCEED.getName());
            } else if (usedCount >= warningCount){
                // 达到提醒数量,提示信息
                certUsedMsg = this.getWarningString(usedCount, groupName, purchaseCount);
                certGroup.setGroupInfoType(HRCertPromptInfoTypeEnum.WARNING.getName());
            } else {
                // 存在浮动,但是用量还未达到提醒数量,提示当前用量
                certUsedMsg = this.getNormalString(usedCount, purchaseCount, groupName, usedPct);
                certGroup.setGroupInfoType(HRCertPromptInfoTypeEnum.NORMAL.getName());
            }
        } else {
            // 无浮动数量
            if (usedCount > purchaseCount) {
                // 超额,禁用
                certUsedMsg = this.getForbiddenString(usedCount, purchaseCount, groupName);
                certGroup.setGroupInfoType(HRCertPromptInfoTypeEnum.FORBIDDEN.getName());
            } else if (usedCount >= warningCount){
                // 达到提醒数量,提示信息
                certUsedMsg = this.getWarningString(usedCount, groupName, purchaseCount);
                certGroup.setGroupInfoType(HRCertPromptInfoTypeEnum.WARNING.getName());
            } else {
                // 正常提示当前用量
                certUsedMsg = this.getNormalString(usedCount, purchaseCount, groupName, usedPct);
                certGroup.setGroupInfoType(HRCertPromptInfoTypeEnum.NORMAL.getName());
            }
        }
        // 证书组使用情况信息
        certGroup.setGroupUsedMsg(certUsedMsg);
        // Every group reaching this point is added whatever its type, including normal ones.
        hrCertGroupList.add(certGroup);
    }

    private void assembleWarningCollection(DynamicObjectCollection dynWarnColl, List<HRCertGroup> hrCertGroupList) {

        // With no groups the collection stays empty, and getMergeMessage later returns null.
        if (hrCertGroupList.size() <= 0) {
            return;
        }

        HRCertGroup certGroup = hrCertGroupList.get(0);
        // Only the first sorted group is compared with its warning number. If it is below, no rows
        // are produced at all, even when later groups have reached theirs. Otherwise every group
        // becomes a row, normal ones included.
        if (certGroup.getUsedNumber() < certGroup.getWarningNumber()) {
            // 该组没有满足其中的一个分组的预警，则什么也不做
            return;
        }
        // 先存实体，存到预警实体集合中
        hrCertGroupList.forEach(hrCertGroup -> {
            // Each row holds just the name, allowed overflow percentage, message and type, which
            // are the fields getMergeMessage and assembleSumUpMsg read back.
            DynamicObject warnDynObj = BusinessDataServiceHelper.newDynamicObject("hbss_certusedwarning");
            // 设置分配到的不同类型的提示类型
            warnDynObj.set("groupname", hrCertGroup.getGroupName());
            warnDynObj.set("allowoverpct", hrCertGroup.getAllowedOverPct());
            warnDynObj.set("groupusedmsg", hrCertGroup.getGroupUsedMsg());
            warnDynObj.set("infotype", hrCertGroup.getGroupInfoType());
            dynWarnColl.add(warnDynObj);
        });
    }

    /**
     * Remaining licenses are purchase minus used, e.g. 100 bought and 93 used gives 7, shown with
     * "93%".
     */
    private String getNormalString(int usedCount, int purchaseCount, String groupName, int usedPct) {
        // 证书组名：购买数量，已占用数量，剩余许可数量，占用比例
        String certUsedMsg = String.format(ResManager.loadKDString(
                "%1$s：购买数量%2$s，已占用数量%3$s，剩余许可数量%4$s，占用比例%5$s；",
                "HRUsedCertNumWarnDataSource_3", "hrmp-hbp-certmanager")
            , groupName, purchaseCount, usedCount,purchaseCount - usedCount, usedPct + PCT_SYMBOL);
        return certUsedMsg;
    }

    private String getWarningString(int usedCount, String groupName, int purchaseCount) {
        // The fifth argument is only the percent sign, placed right after the figure fixed in the
        // template text.
        String certUsedMsg = String.format(ResManager.loadKDString(
                "%1$s：购买数量%2$s，已占用数量%3$s，剩余许可数量%4$s，占用比例已超过90%5$s；",
                "HRUsedCertNumWarnDataSource_2", "hrmp-hbp-certmanager"), groupName, purchaseCount, usedCount, purchaseCount - usedCount, PCT_SYMBOL);
        return certUsedMsg;
    }

    /**
     * The last figure is the overage, used minus purchase, e.g. 105 of 100 gives 5. EXCEED rows
     * use this text as well.
     */
    private String getForbiddenString(int usedCount, int purchaseCount, String groupName) {
        // 证书组名：购买数量，已占用数量，超出购买数量的数量
        String certUsedMsg = String.format(ResManager.loadKDString(
                "%1$s：购买数量%2$s, 已占用数量%3$s，占用数量已超出购买数量%4$s；",
                "HRUsedCertNumWarnDataSource_1","hrmp-hbp-certmanager"),
                groupName,
                purchaseCount, usedCount,
                usedCount - purchaseCount);
        return certUsedMsg;
    }

    /**
     * The greeting is built before the row checks, but it is discarded when null is returned. A
     * non-null result holds the greeting, one line per row, and the closing line.
     */
    @Override
    public String getMergeMessage(String filterEntityStr, List<String> list, EarlyWarnContext warnContext) {
        StringBuilder stringBuilder = new StringBuilder();
        // 消息开头：管理员问候及各许可分组占用情况
        String curDate = HRDateTimeUtils.format(HRDateTimeUtils.truncateDate(new Date()), "yyyy-MM-dd");
        // The same organization name fills both the first and the third placeholder of the
        // greeting.
        String companyName = this.getRootAdminOrgName();
        stringBuilder.append(String.format(ResManager.loadKDString(
                "%1$s 管理员，你好:\r\n截止到%2$s，星瀚HR %3$s 各许可分组占用情况如下：",
                "HRUsedCertNumWarnDataSource_7", "hrmp-hbp-certmanager"),
                companyName, curDate, companyName)).append(SPLIT_SYMBOL);
        DynamicObjectCollection warnDataColl = warnContext.getWarnDataList();
        StringBuilder groupNameBuilder = new StringBuilder();
        if (warnDataColl.size() <= 0) {
            return null;
        }
        // Only the first row's type gates the whole message. Once it passes, later rows are
        // appended whatever their type.
        DynamicObject dynamicObject = warnDataColl.get(0);
        String infoType = dynamicObject.getString("infotype");
        if (!(HRCertPromptInfoTypeEnum.FORBIDDEN.getName().equals(infoType) || HRCertPromptInfoTypeEnum.EXCEED.getName().equals(infoType)
                || HRCertPromptInfoTypeEnum.WARNING.getName().equals(infoType))) {
            // 如果当前提示类型不是禁用、超出或者警告,则不推送消息
            return null;
        }
        warnDataColl.forEach(warnDataObj -> {
            stringBuilder.append(warnDataObj.getString("groupusedmsg")).append(SPLIT_SYMBOL);
            if (HRCertPromptInfoTypeEnum.FORBIDDEN.getName().equals(warnDataObj.getString("infotype"))) {
                // Names of forbidden groups are joined with a trailing space each, for the closing
                // line.
                groupNameBuilder.append(warnDataObj.getString("groupname")).append(" ");
            }
        });
        // 组装扫尾的信息
        this.assembleSumUpMsg(stringBuilder, groupNameBuilder, dynamicObject);
        return stringBuilder.toString();
    }

    /**
     * Chooses the closing line from the first row only: its type and its allowed overflow
     * percentage.
     */
    private void assembleSumUpMsg(StringBuilder stringBuilder, StringBuilder groupNameBuilder, DynamicObject dynamicObject) {
        String infoType = dynamicObject.getString("infotype");

        // A positive percentage means an overflow stage exists, so exceed and warning rows share
        // one closing line.
        int allowOverPct = dynamicObject.getInt("allowoverpct");
        if (allowOverPct > 0) {
            if (HRCertPromptInfoTypeEnum.FORBIDDEN.getName().equals(infoType)) {
                String certUsedSumUpMsg = String.format(ResManager.loadKDString(
                        "%1$s占用数量已超出购买数量上限，系统功能限制使用，请尽快补充许可购买数量！",
                        "HRUsedCertNumWarnDataSource_4", "hrmp-hbp-certmanager"),
                        groupNameBuilder);
                stringBuilder.append(certUsedSumUpMsg).append(SPLIT_SYMBOL);
            } else if (HRCertPromptInfoTypeEnum.EXCEED.getName().equals(infoType) || HRCertPromptInfoTypeEnum.WARNING.getName().equals(infoType)) { // 警告和超出时的提示一样
                // The limit shown is 100 plus the overflow percentage. The int addition runs
                // before the string concatenation, so a value of 10 gives "110%".
                String certUsedSumUpMsg = String.format(ResManager.loadKDString(
                        "当许可分组占用比例超出%1$s时，系统功能将限制使用，为避免影响业务，请尽快补充许可购买数量！",
                        "HRUsedCertNumWarnDataSource_5", "hrmp-hbp-certmanager"), 100 + dynamicObject.getInt("allowoverpct") + PCT_SYMBOL);
                stringBuilder.append(certUsedSumUpMsg).append(SPLIT_SYMBOL);
            }
        } else {
            // In this branch an EXCEED type matches neither test, so no closing line is appended.
            if (HRCertPromptInfoTypeEnum.FORBIDDEN.getName().equals(infoType)) {
                String certUsedSumUpMsg = String.format(ResManager.loadKDString(
                        "%1$s占用数量已超出购买数量上限，系统功能限制使用，请尽快补充许可购买数量！",
                        "HRUsedCertNumWarnDataSource_4", "hrmp-hbp-certmanager"),
                        groupNameBuilder);
                stringBuilder.append(certUsedSumUpMsg).append(SPLIT_SYMBOL);
            } else if (HRCertPromptInfoTypeEnum.WARNING.getName().equals(infoType)) {
                // Fixed text with no placeholders, so no format call is needed.
                String certUsedSumUpMsg = ResManager.loadKDString(
                        "当许可分组占用数量超出购买数量上限时，系统功能将限制使用，为避免影响业务，请尽快补充许可购买数量！", "HRUsedCertNumWarnDataSource_6", "hrmp-hbp-certmanager");
                stringBuilder.append(certUsedSumUpMsg).append(SPLIT_SYMBOL);
            }
        }
    }

    @Override
    public List<Map<String, Object>> getCommonFilterColumns(String s) {
        return null;
    }

    @Override
    public TreeNode getSingleMessageFieldTree(String s) {
        return null;
    }

    /**
     * Only merged messages are produced. This hook, the field-tree hooks and the filter-column
     * hook all return null.
     */
    @Override
    public String getSingleMessage(String s, List<String> list, DynamicObject dynamicObject, EarlyWarnContext earlyWarnContext) {
        return null;
    }

    @Override
    public TreeNode getMergeMessageFieldTree(String s) {
        return null;
    }

    /**
     * Reads the haos_adminorghr record with the fixed id and returns its name. If no record exists
     * it returns an empty string, so the greeting then starts with a blank.
     */
    private String getRootAdminOrgName() {
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("haos_adminorghr");
        DynamicObject dynamicObject = hrBaseServiceHelper.queryOne("100000");
        if (dynamicObject != null){
            return dynamicObject.getString("name");
        }
        return "";
    }
}
