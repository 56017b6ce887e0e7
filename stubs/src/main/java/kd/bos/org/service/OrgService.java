// Stand-in of the host platform class kd.bos.org.service.OrgService, written from this project's callers.
package kd.bos.org.service;

import kd.bos.org.api.IOrgService;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class OrgService implements IOrgService {
    @Override
    public long getRootOrgId() {
        return OrgUnitServiceHelper.getRootOrgId();
    }
}
