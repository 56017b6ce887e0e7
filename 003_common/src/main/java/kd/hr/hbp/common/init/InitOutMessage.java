package kd.hr.hbp.common.init;

/**
 * Outcome for one row of an init (data import) batch, keyed by the row's middle-table id in
 * InitOutParam and published with it as JSON.
 */
public class InitOutMessage {

    /**
     * Boxed, so null means no outcome has been recorded for the row yet.
     */
    private Boolean success;

    private String message;

    /**
     * Primary key of the business record created for the row; set on success only.
     */
    private String primaryKey;

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Null for a failed row; the reason is then in message.
     */
    public String getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(String primaryKey) {
        this.primaryKey = primaryKey;
    }

    @Override
    public String toString() {
        return "InitOutMessage{success=" + success + ", message='" + message + "', primaryKey='" + primaryKey + "'}";
    }
}
