package kd.hr.hbp.common.constants.flow;

/**
 * Status of a node as drawn on the flow chart. The names equal the chart texts in
 * FlowChartConstants.VALUE_NODE_STATUS_*.
 */
public enum FlowChartStatusEnum {

    /**
     * Not started yet.
     */
    USE,

    /**
     * Running.
     */
    PROCESSING,

    /**
     * Finished.
     */
    TRAVERSED,

    /**
     * Failed or suspended.
     */
    HANGUP,

    /**
     * Terminated.
     */
    CANCEL
}
