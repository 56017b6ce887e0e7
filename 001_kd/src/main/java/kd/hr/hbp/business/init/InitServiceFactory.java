/*
 * Creates the initialization service for an input by building the class named in its handle class
 * name through the platform type container.
 */
package kd.hr.hbp.business.init;

import kd.bos.dataentity.TypesContainer;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.init.InitInParam;

public class InitServiceFactory {
    private static Log LOG = LogFactory.getLog(InitServiceFactory.class);

    public static IInitDomainDataService getService(InitInParam initInParam) {
        // The named class must implement IInitDomainDataService, or this cast throws
        // ClassCastException.
        return (IInitDomainDataService) TypesContainer.createInstance(initInParam.getHandleClassName());
    }

}
