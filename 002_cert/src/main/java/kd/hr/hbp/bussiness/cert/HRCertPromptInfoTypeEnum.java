/*
 * Prompt levels for licence use; getName() gives the stored infoType text, for example
 * "forbidden".
 */
package kd.hr.hbp.bussiness.cert;

/**
 * 许可占用提示级别：结果map的infoType与预警数据的infotype存放getName()的值
 */
public enum HRCertPromptInfoTypeEnum {
    NORMAL("normal"),
    WARNING("warning"),
    EXCEED("exceed"),
    FORBIDDEN("forbidden");

    private final String name;

    HRCertPromptInfoTypeEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
