package kd.hr.hbp.common.constants.newhismodel;

/**
 * Kind of history template an entity is built on, as worked out by
 * HisCommonService.entityInhRelation. The number is the template entity's number.
 */
public enum EnumEntityTpl {

    /**
     * A plain bill without history versions.
     */
    COMMON_TPL("hr_billtemplate"),

    /**
     * History versions with a linear validity period (bsed/bsled).
     */
    LINETIMESEQ_TPL("hbp_histimeseqtpl"),

    /**
     * History versions without a validity period.
     */
    NONLINETIMESEQ_TPL("hbp_hisnontimeseqtpl");

    /**
     * Number of the template entity, for example "hbp_histimeseqtpl" for LINETIMESEQ_TPL;
     * getNumber returns it unchanged.
     */
    private final String number;

    EnumEntityTpl(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
