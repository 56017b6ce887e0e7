// Stand-in of the host platform class kd.bos.basedataref.BaseDataCheckRefrence, written from this project's callers.
package kd.bos.basedataref;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Reference check of base data: the entities searched are those named in getCheckRefEntityIds (there is no index
 * of all entities here), minus getIgnoreRefEntityIds; a row is referenced when a base-data field of one of them
 * holds its id.
 */
public class BaseDataCheckRefrence {
    private final Set<String> ignoreRefEntityIds = new HashSet<>();
    private final Set<String> checkRefEntityIds = new HashSet<>();
    private final Set<String> asstTypeIds = new HashSet<>();
    private boolean draftValidReference;
    private Date bdCreateTime;

    public Map<Object, BaseDataCheckRefrenceResult> checkRef(BasedataEntityType type, Object[] ids) {
        Map<Object, BaseDataCheckRefrenceResult> result = new HashMap<>();
        for (String refEntity : checkRefEntityIds) {
            if (ignoreRefEntityIds.contains(refEntity)) {
                continue;
            }
            MainEntityType refType = EntityMetadataCache.getDataEntityType(refEntity);
            for (IDataEntityProperty p : refType.getAllFields().values()) {
                if (!(p instanceof BasedataProp) || !type.getName().equals(((BasedataProp) p).getBaseEntityId())
                    || p.getParent() != refType) {
                    continue;
                }
                String field = p.getName() + ".id";
                for (DynamicObject row : QueryServiceHelper.query(refEntity, field,
                    new QFilter[] {new QFilter(field, "in", Arrays.asList(ids))})) {
                    result.putIfAbsent(row.get(field),
                        new BaseDataCheckRefrenceResult(new BaseDataCheckRefrenceResult.RefenceKey(refEntity,
                            refType.getAlias(), p.getAlias())));
                }
            }
        }
        for (Object id : ids) {
            result.putIfAbsent(id, new BaseDataCheckRefrenceResult(null));
        }
        return result;
    }

    public Set<String> getIgnoreRefEntityIds() {
        return ignoreRefEntityIds;
    }

    public Set<String> getCheckRefEntityIds() {
        return checkRefEntityIds;
    }

    public Set<String> getAsstTypeIds() {
        return asstTypeIds;
    }

    public boolean isDraftValidReference() {
        return draftValidReference;
    }

    public void setDraftValidReference(boolean draftValidReference) {
        this.draftValidReference = draftValidReference;
    }

    public Date getBdCreateTime() {
        return bdCreateTime;
    }

    public void setBdCreateTime(Date bdCreateTime) {
        this.bdCreateTime = bdCreateTime;
    }
}
