/*
 * Serializable details for one flow chart node: name, number, node type and status. Type and
 * status start with defaults, and their setters ignore null, so the defaults AUTO_TASK and USE
 * remain until a non-null value is set.
 */
package kd.hr.hbp.business.flow.chart;

import java.io.Serializable;
import java.util.Objects;

import kd.hr.hbp.common.constants.flow.FlowChartStatusEnum;
import kd.hr.hbp.common.constants.flow.FlowChartTypeEnum;

/**
 * @Description 节点信息
 */
public class NodeInfo implements Serializable {

    /**
     * Keep this value fixed so serialized nodes stay readable by this class.
     */
    private static final long serialVersionUID = -3980802951691435132L;

    private String name;

    private String number;

    /**
     * Nodes whose type is never set are treated as automatic tasks.
     */
    private FlowChartTypeEnum type = FlowChartTypeEnum.AUTO_TASK;

    private FlowChartStatusEnum status = FlowChartStatusEnum.USE;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public FlowChartTypeEnum getType() {
        return type;
    }

    // 传入为空时保留默认值
    public void setType(FlowChartTypeEnum type) {
        if (Objects.nonNull(type)) {
            this.type = type;
        }
    }

    public FlowChartStatusEnum getStatus() {
        return status;
    }

    // 传入为空时保留默认值
    public void setStatus(FlowChartStatusEnum status) {
        if (Objects.nonNull(status)) {
            this.status = status;
        }
    }
}
