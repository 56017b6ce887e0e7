package kd.hr.hbp.business.service.query.es.storage;

import kd.hr.hbp.business.service.query.es.storage.highlevel.EsStorageImpl;

/**
 * EsStorage的工厂类
 */
public class EsStorageFactory {

    private EsStorageFactory() {
    }

    /**
     * Same switch as EsQueryFactory: only the "highlevel" storage type (the default when the
     * system property es.storagetype is unset) yields a storage; any other value returns null.
     */
    public static EsStorage getStorage(String region) {
        // Read on every call and compared ignoring case, so a change to the property applies to
        // the next call.
        String storageType = System.getProperty("es.storagetype", "highlevel");
        if ("highlevel".equalsIgnoreCase(storageType)) {
            // A new storage is created on every call; nothing is cached.
            return new EsStorageImpl(region);
        }
        return null;
    }
}
