// Stand-in of the host platform class kd.bos.dataentity.metadata.IDataEntityType, written from this project's callers.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType extends IMetadata {
    DataEntityPropertyCollection getProperties();

    ISimpleProperty getPrimaryKey();

    LocaleString getDisplayName();

    IDataEntityType getParent();

    Object createInstance();

    String getDBRouteKey();

    String getExtendName();
}
