/*
 * Shared history-model queries keyed by entity: the parent-relation identifier, whether an entity
 * is history base data, import filter building, and control attribute lookup.
 */
package kd.hr.hbp.business.domain.service.newhismodel;

import java.util.List;
import java.util.Set;

import kd.hr.hbp.business.domain.model.newhismodel.HisBaseDataInfoBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisInitReturnBo;

/**
 *  历史模型公共服务
 *
 */
public interface IHisCommonService {


    /**
     * 校验是否是多态主子关系
     * @param entityNumber
     * @return 关联关系父实体下标识
     */
    String entityInhRelation(String entityNumber);




    /**
     * 是否为历史库;
     *
     * @param entityNumber
     * @return
     */
    boolean isBuBaseData(String entityNumber);

    HisInitReturnBo buildImportFilter(String hisBoEntity, String dataType, String commIds);

    HisBaseDataInfoBo getHisControlAttribute(String entityName,String key);

    /**
     * Takes a set of keys for one entity and returns a list of HisBaseDataInfoBo instead of a
     * single result.
     */
    List<HisBaseDataInfoBo> getHisControlAttributeBatch(String entityName, Set<String> keys);
}
