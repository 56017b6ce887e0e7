package kd.hr.hbp.common.model;

import java.io.Serializable;

/**
 * Answer of an outbound HTTP call made by HRHttpClientUtil: the status code and the body text.
 */
public class HRHttpResult implements Serializable {

    private static final long serialVersionUID = 6211547024378119051L;

    /**
     * 0 when no answer arrived.
     */
    private final int statusCode;

    private final String body;

    /**
     * Both values are final, so a result never changes once built.
     */
    public HRHttpResult(int statusCode, String body) {
        this.statusCode = statusCode;
        this.body = body;
    }

    /**
     * Check for 0 before treating this as an HTTP status.
     */
    public int getStatusCode() {
        return statusCode;
    }

    public String getBody() {
        return body;
    }

    @Override
    public String toString() {
        return "HRHttpResult{statusCode=" + statusCode + ", body='" + body + "'}";
    }
}
