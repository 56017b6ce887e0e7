// Stand-in of the host platform class kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge, written from this project's callers.
package kd.bos.dataentity.resource.promptenum;

import java.io.Serializable;

import kd.bos.dataentity.resource.ResManager;

public class MultiLangEnumBridge implements Serializable {
    private final String description;
    private final String resourceID;
    private final String systemType;

    public MultiLangEnumBridge(String description, String resourceID, String systemType) {
        this.description = description;
        this.resourceID = resourceID;
        this.systemType = systemType;
    }

    public String loadKDString() {
        return ResManager.loadKDString(description, resourceID, systemType);
    }

    public String getDescription() { return description; }
    public String getResourceID() { return resourceID; }
    public String getSystemType() { return systemType; }
}
