/*
 * Carries the answer to a signing request: the contract number, a ContractView for the sealed and
 * the unsealed document, and the authorisation and hand-sign URLs. Only the contract number is set
 * by the constructor; the other fields stay null until set.
 */
package kd.hr.hbp.common.model.econtract;

import java.io.Serializable;

public class SignRespParam implements Serializable {

    private static final long serialVersionUID = -7566795988167902523L;

    private String contractNo;
    private ContractView sealInfo;
    private ContractView nosealInfo;
    private String authUrl;
    private String handSignUrl;



    @Override
    public String toString() {
        // ContractView does not override toString, so sealInfo and nosealInfo print in the default
        // class-name and hash form.
        return "SignRespParam{" + "contractNo='" + contractNo + '\'' + ", sealInfo=" + sealInfo + ", nosealInfo="
            + nosealInfo + ", authUrl='" + authUrl + '\'' + ", handSignUrl='" + handSignUrl + '\'' + '}';
    }

    /**
     * The only constructor; every instance needs a contract number, which may still be null.
     */
    public SignRespParam(String contractNo) {
        this.contractNo = contractNo;
    }

    public String getContractNo() {
        return contractNo;
    }

    public void setContractNo(String contractNo) {
        this.contractNo = contractNo;
    }

    public ContractView getSealInfo() {
        return sealInfo;
    }

    public void setSealInfo(ContractView sealInfo) {
        this.sealInfo = sealInfo;
    }

    public ContractView getNosealInfo() {
        return nosealInfo;
    }

    public void setNosealInfo(ContractView nosealInfo) {
        this.nosealInfo = nosealInfo;
    }

    public String getAuthUrl() {
        return authUrl;
    }

    public void setAuthUrl(String authUrl) {
        this.authUrl = authUrl;
    }

    public String getHandSignUrl() {
        return handSignUrl;
    }

    public void setHandSignUrl(String handSignUrl) {
        this.handSignUrl = handSignUrl;
    }
}
