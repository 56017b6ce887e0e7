// Stand-in of the host platform class kd.bos.orm.query.fulltext.QMatches, written from this project's callers.
package kd.bos.orm.query.fulltext;

/** Full-text match properties are written as "MATCH(...)" by the host; no such slot is used here. */
public class QMatches {
    public static boolean _isMatchSolt(String property) {
        return property != null && property.trim().toUpperCase().startsWith("MATCH(");
    }
}
