/*
 * Lazily creates and returns one shared instance of the single-table save-version service, whose
 * behaviour comes from the abstract parent; the volatile field and the class-locked second null
 * check stop concurrent first calls from creating two.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel;

public class HisSingleTableModelSaveVersion extends AbstractHisSaveVersion {
    private static volatile HisSingleTableModelSaveVersion hisSingleTableModelSaveVersion = null;

    public static HisSingleTableModelSaveVersion getInstance() {
        if (hisSingleTableModelSaveVersion == null) {
            synchronized (HisSingleTableModelSaveVersion.class) {
                if (hisSingleTableModelSaveVersion == null) {
                    hisSingleTableModelSaveVersion = new HisSingleTableModelSaveVersion();
                }
            }
        }
        return hisSingleTableModelSaveVersion;
    }
}
