/*
 * Defines the four kinds of job step. Each pairs a type code such as "jobflow" or "start" with the
 * FlowChartTypeEnum node kind drawn for it and an HBPI18NParam name.
 */
package kd.hr.hbp.common.constants.flow;

import kd.hr.hbp.common.entity.HBPI18NParam;

/**
 * 综合生产作业类型枚举类
 *
 */
public enum FlowJobTypeEnum {

    /**作业向导*/
    TYPE_FLOW("jobflow", FlowChartTypeEnum.CALL_ACTIVITY, new HBPI18NParam("作业向导","FlowJobTypeEnum_1","hrmp-hbp-business")),

    /**作业*/
    TYPE_JOB("job",FlowChartTypeEnum.AUTO_TASK,new HBPI18NParam("作业","FlowJobTypeEnum_2","hrmp-hbp-business")),

    /**开始*/
    TYPE_START("start",FlowChartTypeEnum.START_SIGNAL_EVENT, new HBPI18NParam("开始","FlowJobTypeEnum_3","hrmp-hbp-business")),

    /**结束*/
    TYPE_END("end",FlowChartTypeEnum.END_NONE_EVENT, new HBPI18NParam("结束","FlowJobTypeEnum_4","hrmp-hbp-business"));

    private String type;
    private HBPI18NParam name;
    private FlowChartTypeEnum chartType;

    FlowJobTypeEnum(String type, FlowChartTypeEnum chartType, HBPI18NParam name) {
        this.type = type;
        this.chartType = chartType;
        this.name = name;
    }

    public String getType() {
        return type;
    }

    /**
     * Setters change the shared enum constant for the whole run, which also changes what
     * getEnumByType matches.
     */
    public void setType(String type) {
        this.type = type;
    }

    public FlowChartTypeEnum getChartType() {
        return chartType;
    }

    public void setChartType(FlowChartTypeEnum chartType) {
        this.chartType = chartType;
    }

    public HBPI18NParam getName() {
        return name;
    }

    public void setName(HBPI18NParam name) {
        this.name = name;
    }

    /**
     * 根据作业类型获取作业类型枚举，未匹配时返回作业
     */
    public static FlowJobTypeEnum getEnumByType(String type){
        for(FlowJobTypeEnum typeEnum : FlowJobTypeEnum.values()){
            if(typeEnum.getType().equals(type)){
                return typeEnum;
            }
        }
        // Unmatched input, including null or a differently cased "Job", yields TYPE_JOB. An
        // unknown type therefore reads the same as a real "job" and is drawn as an auto task.
        return TYPE_JOB;
    }
}
