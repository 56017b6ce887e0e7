/*
 * Carries the data for a signing request: organisation and template ids, signer details, and the
 * files to sign. File names and file paths sit in two lists that are meant to match by index. The
 * single-file accessors work on element 0, and addFile appends to both lists. There is no
 * no-argument constructor; every instance starts from one of the three shown, and other fields
 * stay null, or false for autoSign, until set.
 */
package kd.hr.hbp.common.model.econtract;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SignReqParam implements Serializable {

    private static final long serialVersionUID = -8058408059804256443L;
    private Long fiorg; // 业务主体 可空
    private Long lawEntityId; // 甲方主体
    private Long templateTypeId; // 合同模板类型id 可空
    private Long templateId; // 合同模板id 可空

    // 签署file相关
    private List<String> fileNameList = new ArrayList<>(10);
    /**
     * Paired with fileNameList by index; only addFile and setFiles change both lists together.
     */
    private List<String> filePathList = new ArrayList<>(10);

    // 合同编号
    private String contractNo;

    // 个人相关 这类数据统一adduser 当上送多个的话，默认取第一个
    private boolean autoSign; // 是否自动签署
    private String signMode; // 手签方式
    private String handSignFrontUrl;// 手签正面
    private String authFrontUrl;// 合同模板授权
    private Long naturalId; // 个人唯一自然人id
    private Long candidateId; // 在职申请id 非必输
    private String name;
    /**
     * The three hash fields are transient, so Java serialization drops them and they come back
     * null, while name, mobile and identity themselves are kept.
     */
    private transient String nameMd5Val;
    private String mobile;
    private transient String mobileMd5Val;
    private String identity;
    private transient String identityMd5Val;
    // 业务id(最多10个字符),e签保使用（用于外部系统关联对应签约流程才上送）
    private String businessId;
    // 应用ID 用于个人签署信息
    private String appNum;
    // 参数用于指定创建密钥的产品，即个人的创建哪个类型个人信息
    private String cloud;
    private String identityType;
    // 签署流程结束时间
    private String expiresTime;

    public String getExpiresTime() {
        return expiresTime;
    }

    public void setExpiresTime(String expiresTime) {
        this.expiresTime = expiresTime;
    }

    public String getIdentityType() {
        return identityType;
    }

    public void setIdentityType(String identityType) {
        this.identityType = identityType;
    }

    /**
     * Sets only fiorg and lawEntityId; both template ids stay null and autoSign stays false.
     */
    public SignReqParam(Long fiorg, Long lawEntityId) {
        this.fiorg = fiorg;
        this.lawEntityId = lawEntityId;
    }

    /**
     * Leaves templateId and lawEntityId null.
     */
    public SignReqParam(Long fiorg, Long templateTypeId, boolean autoSign) {
        this.fiorg = fiorg;
        this.templateTypeId = templateTypeId;
        this.autoSign = autoSign;
    }

    /**
     * templateId comes before templateTypeId here, unlike the field order; both are Long, so
     * swapping the arguments still compiles.
     */
    public SignReqParam(Long fiorg, Long templateId, Long templateTypeId, boolean autoSign) {
        this.fiorg = fiorg;
        this.templateId = templateId;
        this.autoSign = autoSign;

        this.templateTypeId = templateTypeId;
    }

    public String getCloud() {
        return cloud;
    }

    public void setCloud(String cloud) {
        this.cloud = cloud;
    }

    /**
     * Returns the first name, or null when the list is empty.
     */
    public String getFileName() {
        return fileNameList.size() > 0 ? fileNameList.get(0) : null;
    }

    /**
     * Inserts at index 0 instead of replacing, so existing names shift right: [a] becomes [b, a]
     * after setFileName("b").
     */
    public void setFileName(String fileName) {
        fileNameList.add(0, fileName);
    }

    public Long getFiorg() {
        return fiorg;
    }

    public void setFiorg(Long fiorg) {
        this.fiorg = fiorg;
    }

    public Long getTemplateTypeId() {
        return templateTypeId;
    }

    public void setTemplateTypeId(Long templateTypeId) {
        this.templateTypeId = templateTypeId;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    /**
     * Returns the first path, or null when the list is empty.
     */
    public String getFilePath() {
        return filePathList.size() > 0 ? filePathList.get(0) : null;
    }

    /**
     * Like setFileName, this prepends; calling only one of the two moves names and paths out of
     * step, since [n1] and [p1] with a new name only become [n2, n1] and [p1].
     */
    public void setFilePath(String filePath) {
        filePathList.add(0, filePath);
    }

    public boolean isAutoSign() {
        return autoSign;
    }

    public void setAutoSign(boolean autoSign) {
        this.autoSign = autoSign;
    }

    public String getSignMode() {
        return signMode;
    }

    public void setSignMode(String signMode) {
        this.signMode = signMode;
    }

    public String getHandSignFrontUrl() {
        return handSignFrontUrl;
    }

    public void setHandSignFrontUrl(String handSignFrontUrl) {
        this.handSignFrontUrl = handSignFrontUrl;
    }

    public String getAuthFrontUrl() {
        return authFrontUrl;
    }

    public void setAuthFrontUrl(String authFrontUrl) {
        this.authFrontUrl = authFrontUrl;
    }

    public Long getNaturalId() {
        return naturalId;
    }

    public void setNaturalId(Long naturalId) {
        this.naturalId = naturalId;
    }

    public Long getCandidateId() {
        return candidateId;
    }

    public void setCandidateId(Long candidateId) {
        this.candidateId = candidateId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }

    public String getBusinessId() {
        return businessId;
    }

    public void setBusinessId(String businessId) {
        this.businessId = businessId;
    }

    public String getAppNum() {
        return appNum;
    }

    public void setAppNum(String appNum) {
        this.appNum = appNum;
    }

    public String getNameMd5Val() {
        return nameMd5Val;
    }

    public void setNameMd5Val(String nameMd5Val) {
        this.nameMd5Val = nameMd5Val;
    }

    public String getMobileMd5Val() {
        return mobileMd5Val;
    }

    public void setMobileMd5Val(String mobileMd5Val) {
        this.mobileMd5Val = mobileMd5Val;
    }

    public String getIdentityMd5Val() {
        return identityMd5Val;
    }

    public void setIdentityMd5Val(String identityMd5Val) {
        this.identityMd5Val = identityMd5Val;
    }

    public Long getLawEntityId() {
        return lawEntityId;
    }

    public void setLawEntityId(Long lawEntityId) {
        this.lawEntityId = lawEntityId;
    }

    public String getContractNo() {
        return contractNo;
    }

    public void setContractNo(String contractNo) {
        this.contractNo = contractNo;
    }

    public List<String> getFileNameList() {
        return fileNameList;
    }

    /**
     * Swaps the list reference; passing null makes getFileName and addFile throw
     * NullPointerException.
     */
    public void setFileNameList(List<String> fileNameList) {
        this.fileNameList = fileNameList;
    }

    public List<String> getFilePathList() {
        return filePathList;
    }

    public void setFilePathList(List<String> filePathList) {
        this.filePathList = filePathList;
    }

    /**
     * Replaces both lists at once without checking that their lengths match.
     */
    public void setFiles(List<String> fileNameList, List<String> filePathList) {
        this.fileNameList = fileNameList;
        this.filePathList = filePathList;
    }

    /**
     * Appends a name and a path together so they keep the same index, unlike the setters, which
     * prepend.
     */
    public void addFile(String fileName, String filePath) {
        fileNameList.add(fileName);
        filePathList.add(filePath);
    }
}
