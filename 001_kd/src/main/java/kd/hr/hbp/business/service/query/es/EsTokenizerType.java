/*
 * Lists the three tokenizer kinds. Each constant stores the tokenizer string that toString
 * returns, and getValueOf maps such a string back to its constant.
 */
package kd.hr.hbp.business.service.query.es;

public enum EsTokenizerType {
    STANDARD("standard"),
    IKMAXWORD("ik_max_word"),
    IKSMART("ik_smart");

    private String des;

    EsTokenizerType(String des) {
        this.des = des;
    }

    @Override
    public String toString() {
        return des;
    }

    /**
     * Scans the constants with a case-sensitive exact match: "ik_smart" gives IKSMART, while
     * "IK_SMART" or null gives null instead of an exception.
     */
    public static EsTokenizerType getValueOf(String des) {
        EsTokenizerType[] types = EsTokenizerType.values();
        for (EsTokenizerType type : types) {
            if (type.des.equals(des)) {
                return type;
            }
        }
        return null;
    }
}
