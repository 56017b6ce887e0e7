/*
 * Makes the package-private history-model fixtures usable from tests in other packages.
 * newPosition runs the shared setUp before creating a position, so callers need no separate setup.
 * The other methods read the application id, template list, stored rows and business events that
 * the same fixtures produce.
 */
package kd.hr.hbp.business.application.impl.newhismodel;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/** The history-model test data, for tests in other packages. */
public final class HisModelTestAccess {
    public static final String LINE = HisTestData.LINE;

    private HisModelTestAccess() {
    }

    /**
     * Sets up the shared fixtures first, then delegates to the line test's helper; callers use the
     * returned long as the business-object id.
     */
    public static long newPosition(String number, String from) {
        HisTestData.setUp();
        return HisModelControllerLineTest.newPosition(number, from);
    }

    /**
     * Reads a static field that stays 0 until HisTestData.setUp has run, so call newPosition or
     * setUp first.
     */
    public static long appId() {
        return HisTestData.appId;
    }

    public static List<String> lineTemplates() {
        return Arrays.asList("hbp_hisbusidetimeseqtpl", "hbp_hisbutimeseqtpl", "hbp_histimeseqtpl", "hbp_hisbugrptimeseqtpl",
                "hbp_hisgrptimeseqtpl", "hbp_hisbutreetimeseqtpl", "hbp_histreetimeseqtpl", "hbp_orimintimeseqtpl", "hbp_oritimeseqtpl");
    }

    /**
     * Rows come back with the current row at index 0 and the versions after it, ordered by start
     * date because LINE is the entity passed.
     */
    public static DynamicObject[] rows(long boId) {
        return HisTestData.rows(LINE, boId);
    }

    public static int busiEventCount(long boId) {
        return HisTestData.busiEvents(boId).length;
    }
}
