package kd.hr.hbp.common.model.report;

import kd.hr.hbp.common.model.MultiLangEnumBridge;

/**
 * Multi-language text of the date split enums (day, month, quarter, split type); it behaves like
 * MultiLangEnumBridge: loadKDString() resolves the text in the current language.
 */
public class MultiLangEnumSplitDate extends MultiLangEnumBridge {

    /**
     * Passes all three arguments unchanged to MultiLangEnumBridge.
     */
    public MultiLangEnumSplitDate(String description, String resourceID, String systemType) {
        super(description, resourceID, systemType);
    }
}
