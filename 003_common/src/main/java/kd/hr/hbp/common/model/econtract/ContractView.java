/*
 * Holds the PC and mobile preview URLs and a list of download URLs for a contract. The single-URL
 * accessors read and write only element 0 of that list. addDownLoadUrl appends further entries
 * after it.
 */
package kd.hr.hbp.common.model.econtract;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ContractView implements Serializable {

    private static final long serialVersionUID = -739202221156980566L;
    private String previewOfPcUrl;
    private String previewOfMobileUrl;
    private List<String> downloadUrlList = new ArrayList<>(10);

    /**
     * Each value is cast to String, so a value of another type throws ClassCastException. A
     * missing downloadUrl key still stores null as element 0, leaving a list of size one.
     */
    public static ContractView mapToContractView(Map<String, Object> map) {
        ContractView contractView = new ContractView();
        contractView.setPreviewOfPcUrl((String)map.get("previewOfPcUrl"));
        contractView.setPreviewOfMobileUrl((String)map.get("previewOfMobileUrl"));
        contractView.setDownloadUrl((String)map.get("downloadUrl"));
        return contractView;
    }

    public String getPreviewOfPcUrl() {
        return previewOfPcUrl;
    }

    public void setPreviewOfPcUrl(String previewOfPcUrl) {
        this.previewOfPcUrl = previewOfPcUrl;
    }

    public String getPreviewOfMobileUrl() {
        return previewOfMobileUrl;
    }

    public void setPreviewOfMobileUrl(String previewOfMobileUrl) {
        this.previewOfMobileUrl = previewOfMobileUrl;
    }

    /**
     * Returns null on an empty list; after setDownloadUrlList(null) this throws
     * NullPointerException instead.
     */
    public String getDownloadUrl() {
        return downloadUrlList.size() > 0 ? downloadUrlList.get(0) : null;
    }

    /**
     * Replaces element 0 rather than appending, so entries added by addDownLoadUrl after it are
     * kept.
     */
    public void setDownloadUrl(String downloadUrl) {
        if (downloadUrlList.size() == 0) {
            downloadUrlList.add(downloadUrl);
        } else {
            downloadUrlList.set(0, downloadUrl);
        }
    }

    public void addDownLoadUrl(String downloadUrl) {
        downloadUrlList.add(downloadUrl);
    }

    public List<String> getDownloadUrlList() {
        return downloadUrlList;
    }

    public void setDownloadUrlList(List<String> downloadUrlList) {
        this.downloadUrlList = downloadUrlList;
    }

}
