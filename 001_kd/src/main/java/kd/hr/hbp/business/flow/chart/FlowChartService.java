package kd.hr.hbp.business.flow.chart;

/**
 * @Description 获取流程图信息
 */
public interface FlowChartService {

    /**
     * 获取流程图信息
     * @param dyId 主键id
     * @param metaNumber 对象类型
     * @return 流程图的vo
     */
    FlowChartVo getFlowChartVo(Object dyId, String metaNumber);
}
