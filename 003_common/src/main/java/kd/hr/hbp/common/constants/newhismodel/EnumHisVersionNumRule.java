package kd.hr.hbp.common.constants.newhismodel;

/**
 * Rule for numbering history versions; VersionNumberGenFactory picks the generator by number.
 */
public enum EnumHisVersionNumRule {

    /**
     * The default numbering.
     */
    DEFAULT_RULE("0");

    /**
     * Key by which VersionNumberGenFactory picks a generator; DEFAULT_RULE has "0".
     */
    private final String number;

    EnumHisVersionNumRule(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
