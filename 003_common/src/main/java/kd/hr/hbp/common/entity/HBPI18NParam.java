/*
 * Holds a description, resource ID and system type and passes all three to ResManager.
 * loadKDString returns a String and getLocaleString returns a LocaleString. Both read the fields
 * through the getters, so they use whatever values the constructor or setters last stored.
 */
package kd.hr.hbp.common.entity;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;

public class HBPI18NParam {

    private String description;
    private String resourceID;
    private String systemType;

    public HBPI18NParam() {
    }

    public HBPI18NParam(String description, String resourceID, String systemType) {
        this.description = description;
        this.resourceID = resourceID;
        this.systemType = systemType;
    }

    public String loadKDString() {
        // Passes an empty varargs array, so no format arguments are supplied.
        return ResManager.loadKDString(getDescription(), getResourceID(), getSystemType(), new Object[0]);
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getResourceID() {
        return resourceID;
    }

    public void setResourceID(String resourceID) {
        this.resourceID = resourceID;
    }

    public String getSystemType() {
        return systemType;
    }

    public void setSystemType(String systemType) {
        this.systemType = systemType;
    }

    public LocaleString getLocaleString() {
        return ResManager.getLocaleString(getDescription(), getResourceID(), getSystemType());
    }
}
