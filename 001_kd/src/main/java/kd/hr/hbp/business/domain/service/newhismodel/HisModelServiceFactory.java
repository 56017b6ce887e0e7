/*
 * Picks the save-version implementation for an entity: the shared single-table instance when the
 * entity is registered as a single-table model, otherwise null, which callers must handle.
 */
package kd.hr.hbp.business.domain.service.newhismodel;

import kd.hr.hbp.business.domain.service.impl.newhismodel.HisRegisterInfoProvider;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisSingleTableModelSaveVersion;

public class HisModelServiceFactory {

    public static IHisSaveVersion getHisSaveVersionInstance(String entityNumber){

        if (HisRegisterInfoProvider.isSingleTableModel(entityNumber)){
            return HisSingleTableModelSaveVersion.getInstance();
        }
        return null;
    }

}
