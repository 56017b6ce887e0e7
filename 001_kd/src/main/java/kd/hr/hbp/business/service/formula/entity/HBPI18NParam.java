/*
 * Bundles the three arguments a multilingual text lookup needs and passes them to the platform's
 * ResManager, which returns the text either as a plain String or as a LocaleString.
 */
package kd.hr.hbp.business.service.formula.entity;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;

public class HBPI18NParam {

    private String description;//国际化文本

    private String resourceID;//资源id

    private String systemType;//系统类型

    public HBPI18NParam(String description, String resourceID, String systemType) {
        this.description = description;
        this.resourceID = resourceID;
        this.systemType = systemType;
    }

    /**
     * Reads the fields through their getters at call time, so setter calls made after construction
     * change what later lookups resolve.
     */
    public String loadKDString(){
        return ResManager.loadKDString(getDescription(),getResourceID(),getSystemType());
    }

    /**
     * Uses the same three values as loadKDString but returns the platform's LocaleString object
     * rather than one resolved String.
     */
    public LocaleString getLocaleString(){
        return ResManager.getLocaleString(getDescription(),getResourceID(),getSystemType());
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
}
