/*
 * Returns an EsQueryServiceImpl for the region when the system property es.storagetype is
 * "highlevel" (the default, in any case); otherwise returns null.
 */
package kd.hr.hbp.business.service.smartsearch;

/**
 * EsQuery的工厂类
 */
public class EsQueryFactory {

    private EsQueryFactory() {
    }

    public static EsQueryService getEsQuery(String region) {
        String storageType = System.getProperty("es.storagetype", "highlevel");
        if ("highlevel".equalsIgnoreCase(storageType)) {
            return new EsQueryServiceImpl(region);
        }
        return null;
    }
}
