// Stand-in of the host platform class kd.bos.orm.datamanager.CachedLoadReferenceObjectManager, written from this project's callers.
package kd.bos.orm.datamanager;

/** References are always read from the database here, so there is no cache to switch off. */
public class CachedLoadReferenceObjectManager {
    public static void disableRefBasedataCache(boolean disable) {
    }
}
