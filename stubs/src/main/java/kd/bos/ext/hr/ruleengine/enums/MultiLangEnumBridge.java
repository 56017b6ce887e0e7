// Stand-in of the host platform class kd.bos.ext.hr.ruleengine.enums.MultiLangEnumBridge, written from this project's callers.
package kd.bos.ext.hr.ruleengine.enums;

import kd.bos.dataentity.resource.ResManager;

public class MultiLangEnumBridge {
    private final String description;
    private final String resourceId;
    private final String systemType;

    public MultiLangEnumBridge(String description, String resourceId, String systemType) {
        this.description = description;
        this.resourceId = resourceId;
        this.systemType = systemType;
    }

    public String loadKDString() {
        return ResManager.loadKDString(description, resourceId, systemType);
    }
}
