// Stand-in of the host platform class kd.bos.metadata.AbstractMetadata, written from this project's callers.
package kd.bos.metadata;

/** A designer definition (entity or form) read by MetadataDao. */
public abstract class AbstractMetadata {

    private String id;
    private String key;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
