// Stand-in of the host platform class kd.bos.form.impt.SingleBillResult, written from this project's callers.
package kd.bos.form.impt;

import java.util.LinkedHashMap;
import java.util.Map;

/** The outcome of importing one bill. */
public class SingleBillResult {

    private Object id;
    private String number;
    private String orgNumber;
    private boolean success;
    private String message;
    private Object data;

    public SingleBillResult(Object id, boolean success, String message) {
        this.id = id;
        this.success = success;
        this.message = message;
    }

    public Object getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getOrgNumber() {
        return orgNumber;
    }

    public void setOrgNumber(String orgNumber) {
        this.orgNumber = orgNumber;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public static Map<String, Object> toMap(SingleBillResult result) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", result.id);
        map.put("number", result.number);
        map.put("orgNumber", result.orgNumber);
        map.put("success", result.success);
        map.put("message", result.message);
        map.put("data", result.data);
        return map;
    }
}
