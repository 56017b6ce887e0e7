package kd.hr.hbp.bussiness.cert.biz;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * 此类为实现权益使用数量的接口
 * 不同的情况实现方式不同
 * 工时：使用已经存在了的数量
 */
public interface IHRCertCalculator {
    /**
     * 获取各个使用权益的实际使用情况
     * @param groupId 权益组ID
     * @return 返回现在已经用了的权益
     */
    int calculateUsedCertCount(String groupId);
    /**
     * 获取各个使用权益的实际使用情况
     * @param groupId 权益组ID
     * @param filters 过滤条件
     * @param start 开始
     * @param limit 数据条目
     * @return 返回现在已经用了的权益
     */
    DynamicObjectCollection getData(String groupId, List<QFilter> filters, int start, int limit);
    /**
     * 获取总数
     * @param groupId 权益组ID
     * @param filters  过滤条件
     * @return 总数
     */
    int getRealCount(String groupId, List<QFilter> filters);
    /**
     * 使用回收
     * @param groupId 权益组ID
     * @return 执行结果
     */
    Map<String, Object> updateBizAssignData(String groupId);
}
