/*
 * Contract for a string key-value cache: lookup, per-key and full clearing, update, reload and
 * initial load.
 */
package kd.hr.hbp.business.cache;

public interface IHBPCache {

    public String getValue(String key);

    public void cleanCache(String key);

    public void cleanCacheAll();

    public void updateCache(String key, String value);

    public void refreshCache();
    
    public void initCache();
}
