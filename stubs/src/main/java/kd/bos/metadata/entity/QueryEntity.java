// Stand-in of the host platform class kd.bos.metadata.entity.QueryEntity, written from this project's callers.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.mulentities.QuerySelectField;

/** The root of a query-entity definition: the joined entities and the selected fields. */
public class QueryEntity extends MainEntity {

    private final List<JoinEntity> joinEntitys = new ArrayList<>();
    private final List<QuerySelectField> selectFields = new ArrayList<>();

    public List<JoinEntity> getJoinEntitys() {
        return joinEntitys;
    }

    public List<QuerySelectField> getSelectFields() {
        return selectFields;
    }
}
