/*
 * Holds the quota state of one entitlement group: total and used counts, usage percentages,
 * allowed overrun and the prompt type and message shown for it. getRemainNumber and
 * getDisplayGroupName are worked out from the stored counts on each call, not stored. Groups sort
 * by usedPctDetail with the highest usage first.
 */
package kd.hr.hbp.bussiness.cert.model;

import java.math.BigDecimal;

/**
 * 权益组对象
 */
public class HRCertGroup implements Comparable {

    //权益组ID
    private String groupId;
    //权益组总额度
    private int totalNumber;
    //权益组已使用额度
    private int usedNumber;
    //权益组名称
    private String groupName;
    //权益组使用占比
    private int usedPct;

    //详细的权益组使用数字
    private BigDecimal usedPctDetail;
    //允许的超标比例
    private int allowedOverPct;
    //当前消息提示优先级，用于显示前台颜色区分
    private String groupInfoType;
    //当前消息全称，用于提示
    private String groupUsedMsg ;
    //预警发送的数量
    private int warningNumber;

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public int getTotalNumber() {
        return totalNumber;
    }

    public void setTotalNumber(int totalNumber) {
        this.totalNumber = totalNumber;
    }

    public int getUsedNumber() {
        return usedNumber;
    }

    public void setUsedNumber(int usedNumber) {
        this.usedNumber = usedNumber;
    }

    /**
     * Not clamped: a total of 100 with 105 used gives -5.
     */
    public int getRemainNumber() {
        return this.totalNumber-this.usedNumber;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    /**
     * Reads the current fields on every call: name "A", used 3, total 10 gives "A(3/10)".
     */
    public String getDisplayGroupName() {
        return getGroupName() + "(" + getUsedNumber() + "/" + getTotalNumber() + ")";
    }

    public int getUsedPct() {
        return usedPct;
    }

    public void setUsedPct(int usedPct) {
        this.usedPct = usedPct;
    }

    public int getAllowedOverPct() {
        return allowedOverPct;
    }

    public void setAllowedOverPct(int allowedOverPct) {
        this.allowedOverPct = allowedOverPct;
    }

    public String getGroupUsedMsg() {
        return groupUsedMsg;
    }

    public void setGroupUsedMsg(String groupUsedMsg) {
        this.groupUsedMsg = groupUsedMsg;
    }

    public String getGroupInfoType() {
        return groupInfoType;
    }

    public void setGroupInfoType(String groupInfoType) {
        this.groupInfoType = groupInfoType;
    }

    public int getWarningNumber() {
        return warningNumber;
    }

    public void setWarningNumber(int warningNumber) {
        this.warningNumber = warningNumber;
    }

    public BigDecimal getUsedPctDetail() {
        return usedPctDetail;
    }

    public void setUsedPctDetail(BigDecimal usedPctDetail) {
        this.usedPctDetail = usedPctDetail;
    }

    /**
     * 根据使用比例进行排序
     * @param certGroup 比较权益组,当前组比传入的大就则返回负数值，降序排列
     * @return 比较结果
     */
    @Override
    public int compareTo(Object certGroup) {
        //被比较的权益组对象
        HRCertGroup hrCertGroup = (HRCertGroup) certGroup;
        // Both groups must have usedPctDetail set, because a null on either side throws. The
        // argument must be an HRCertGroup, or the cast above throws. BigDecimal.compareTo ignores
        // scale, so 0.50 and 0.5 count as equal.
        if(this.getUsedPctDetail().compareTo(hrCertGroup.getUsedPctDetail())>0){
            // A higher usage sorts earlier: 0.8 against 0.5 returns -1, giving descending order.
            return -1;
        }else if(this.getUsedPctDetail().compareTo(hrCertGroup.getUsedPctDetail())==0){
            // Equal usage returns 0, so sorting with a stable algorithm keeps the input order of
            // such groups.
            return 0;
        }else {
            return 1;
        }
    }
}
