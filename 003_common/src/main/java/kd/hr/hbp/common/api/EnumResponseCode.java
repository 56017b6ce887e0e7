package kd.hr.hbp.common.api;

/**
 * Result codes of the HR service APIs. The codes look like HTTP statuses and travel as strings, in
 * HrApiResponse and in the host ErrorCode of thrown exceptions.
 */
public enum EnumResponseCode {

    /**
     * Codes travel as strings, so callers compare with "200", not 200. HrApiResponse defaults to
     * SUCCESS.
     */
    SUCCESS("200"),

    FAIL("500"),

    /**
     * A failure the caller can act on (for example a version conflict), told apart from FAIL.
     */
    FAIL_501("501");

    private final String code;

    EnumResponseCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
