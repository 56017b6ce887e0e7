// Stand-in of the host platform class kd.bos.entity.mulentities.QuerySelectField, written from this project's callers.
package kd.bos.entity.mulentities;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

public class QuerySelectField implements Serializable {
    private String alias;
    private LocaleString displayName;

    public String getAlias() { return alias; }
    public void setAlias(String alias) { this.alias = alias; }
    public LocaleString getDisplayName() { return displayName; }
    public void setDisplayName(LocaleString displayName) { this.displayName = displayName; }
}
