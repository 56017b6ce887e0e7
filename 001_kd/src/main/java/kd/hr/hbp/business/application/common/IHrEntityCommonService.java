package kd.hr.hbp.business.application.common;

import java.util.List;

/**
 * Hr实体的公共方法
 */
public interface IHrEntityCommonService {
    /**
     * 递归获取数据到最顶级的实体
     * @param entryEntity 当前实体名称标识
     * @return 实体名称标识集合
     */
    List<String> getParentEntity(String entryEntity);

}
