/*
 * Wraps an entity number and its records in a HisVersionNumberBo and passes them to the generator
 * that VersionNumberGenFactory returns for the default rule. That generator sets hisversion on the
 * records in place. The two overloads differ only in whether the cancel_notSupported flag is
 * supplied.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel.hisversion;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionNumberBo;
import kd.hr.hbp.common.constants.newhismodel.EnumHisVersionNumRule;

public class HisVersionNumberService {

    private static final Log logger = LogFactory.getLog(HisVersionNumberService.class);

    private static volatile HisVersionNumberService hisVersionNumberService = null;

    private final String LOCK_KEY_INDEX = "/hisverionnumberlock/";

    /**
     * Lazily created singleton using double-checked locking on the volatile field.
     */
    public static HisVersionNumberService getInstance() {
        if (hisVersionNumberService == null) {
            synchronized (HisVersionNumberService.class) {
                if (hisVersionNumberService == null) {
                    hisVersionNumberService = new HisVersionNumberService();
                }
            }
        }

        return hisVersionNumberService;
    }

    public void calcVersionNumber(String entityNumber, DynamicObject[] dataCol) {
        HisVersionNumberBo hisVersionNumberBo = new HisVersionNumberBo(entityNumber, dataCol);
        // requireNonNull turns a null generator from the factory into a NullPointerException here,
        // rather than a failure inside the call.
        Objects.requireNonNull(VersionNumberGenFactory.getInstance(EnumHisVersionNumRule.DEFAULT_RULE)).getVersionNumber(hisVersionNumberBo);
    }

    /**
     * When cancel_notSupported is true, the existing-version lookup runs in the caller's
     * transaction; when false, it runs with that transaction suspended.
     */
    public void calcVersionNumber(String entityNumber, DynamicObject[] dataCol, boolean cancel_notSupported) {
        HisVersionNumberBo hisVersionNumberBo = new HisVersionNumberBo(entityNumber, dataCol, cancel_notSupported);
        Objects.requireNonNull(VersionNumberGenFactory.getInstance(EnumHisVersionNumRule.DEFAULT_RULE)).getVersionNumber(hisVersionNumberBo);
    }
}
