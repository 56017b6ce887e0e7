// Stand-in of the host platform class kd.bos.orm.query.hugein.HugeInConfig, written from this project's callers.
package kd.bos.orm.query.hugein;

public class HugeInConfig {
    /** Values of one "in" that the host sends as a temp-table join instead of a list; not limited here. */
    public static void limitInSize(int size) {
    }
}
