// Stand-in of the host platform class kd.bos.entity.list.JoinEntity, written from this project's callers.
package kd.bos.entity.list;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

/** An entity joined into a query entity, under an alias. */
public class JoinEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String entityName;
    private final String alias;
    private final LocaleString displayName;

    public JoinEntity(String entityName, String alias) {
        this(entityName, alias, new LocaleString(entityName));
    }

    public JoinEntity(String entityName, String alias, LocaleString displayName) {
        this.entityName = entityName;
        this.alias = alias;
        this.displayName = displayName;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getAlias() {
        return alias;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }
}
