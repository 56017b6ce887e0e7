// Stand-in of the host platform class kd.bos.message.api.EmailInfo, written from this project's callers.
package kd.bos.message.api;

import java.util.List;

public class EmailInfo {
    private String contentMimeType;
    private String title;
    private String content;
    private List<String> receiver;
    private List<String> copyReceiver;
    private List<String> secretReceiver;

    public String getContentMimeType() {
        return contentMimeType;
    }

    public void setContentMimeType(String contentMimeType) {
        this.contentMimeType = contentMimeType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<String> getReceiver() {
        return receiver;
    }

    public void setReceiver(List<String> receiver) {
        this.receiver = receiver;
    }

    public List<String> getCopyReceiver() {
        return copyReceiver;
    }

    public void setCopyReceiver(List<String> copyReceiver) {
        this.copyReceiver = copyReceiver;
    }

    public List<String> getSecretReceiver() {
        return secretReceiver;
    }

    public void setSecretReceiver(List<String> secretReceiver) {
        this.secretReceiver = secretReceiver;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
