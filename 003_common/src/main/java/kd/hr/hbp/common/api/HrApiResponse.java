package kd.hr.hbp.common.api;

import java.io.Serializable;

/**
 * Result envelope of the HR service APIs. A new response means success with code "200"; failures
 * set success false, a code and a message. It is Serializable because it also comes back from
 * remote service calls.
 *
 * @param <T> type of the payload
 */
public class HrApiResponse<T> implements Serializable {

    /**
     * Both ends of a remote call must agree on this value, or deserialization fails.
     */
    private static final long serialVersionUID = -2318054630316519824L;

    /**
     * These defaults make a bare new response a success with code "200".
     */
    private boolean success = true;

    private String code = EnumResponseCode.SUCCESS.getCode();

    private String errorMessage;

    private T data;

    public HrApiResponse() {
    }

    /**
     * success(null) is still a success, with no payload.
     */
    public static <T> HrApiResponse<T> success(T data) {
        HrApiResponse<T> response = new HrApiResponse<>();
        response.setData(data);
        return response;
    }

    /**
     * A failure with code "500" and the message.
     */
    public static <T> HrApiResponse<T> fail(String errorMessage) {
        return fail(EnumResponseCode.FAIL.getCode(), errorMessage);
    }

    /**
     * A failure with code "500" that still carries a result, for example the rows that failed
     * validation.
     */
    public static <T> HrApiResponse<T> fail(T data) {
        // A String argument resolves to fail(String), so a String payload would become the message
        // instead.
        HrApiResponse<T> response = fail(EnumResponseCode.FAIL.getCode(), null);
        response.setData(data);
        return response;
    }

    /**
     * The code is used as given, e.g. FAIL_501.getCode().
     */
    public static <T> HrApiResponse<T> fail(String code, String errorMessage) {
        HrApiResponse<T> response = new HrApiResponse<>();
        response.setSuccess(false);
        response.setCode(code);
        response.setErrorMessage(errorMessage);
        return response;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "HrApiResponse{success=" + success + ", code='" + code + "', errorMessage='" + errorMessage
            + "', data=" + data + '}';
    }
}
