// Stand-in of the host platform class kd.bos.metadata.dao.MetaCategory, written from this project's callers.
package kd.bos.metadata.dao;

public enum MetaCategory {
    Form, Entity
}
