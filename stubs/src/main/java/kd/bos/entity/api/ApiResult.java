// Stand-in of the host platform class kd.bos.entity.api.ApiResult, written from this project's callers.
package kd.bos.entity.api;

/** The answer of an open API call. */
public class ApiResult {
    private boolean success;
    private String message;
    private Object data;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public static ApiResult success(Object data) {
        ApiResult r = new ApiResult();
        r.setSuccess(true);
        r.setData(data);
        return r;
    }
}
