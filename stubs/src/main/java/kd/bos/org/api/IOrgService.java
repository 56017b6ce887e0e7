// Stand-in of the host platform class kd.bos.org.api.IOrgService, written from this project's callers.
package kd.bos.org.api;

public interface IOrgService {
    long getRootOrgId();
}
