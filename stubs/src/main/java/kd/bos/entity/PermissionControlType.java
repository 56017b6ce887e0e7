// Stand-in of the host platform class kd.bos.entity.PermissionControlType, written from this project's callers.
package kd.bos.entity;

import java.io.Serializable;

/** The permission settings of an entity (definition key "permission"). */
public class PermissionControlType implements Serializable {
    private boolean controlFunction = true;
    private boolean anonymousUserControl;

    public boolean isControlFunction() { return controlFunction; }
    public void setControlFunction(boolean controlFunction) { this.controlFunction = controlFunction; }
    public boolean isAnonymousUserControl() { return anonymousUserControl; }
    public void setAnonymousUserControl(boolean anonymousUserControl) { this.anonymousUserControl = anonymousUserControl; }
}
