// Stand-in of the host platform class kd.bos.message.api.ShortMessageInfo, written from this project's callers.
package kd.bos.message.api;

import java.util.List;

public class ShortMessageInfo {
    private String countryCode;
    private String message;
    private List<String> phone;
    private String signature;

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<String> getPhone() {
        return phone;
    }

    public void setPhone(List<String> phone) {
        this.phone = phone;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }
}
