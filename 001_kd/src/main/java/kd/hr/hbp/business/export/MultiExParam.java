package kd.hr.hbp.business.export;

import java.util.List;
import java.util.Map;

/**
 * Immutable holder for the inputs of one query batch of the multi-entity export.
 */
public class MultiExParam {
    private Map<String, Header> tplHeaders;
    private Map<String, Object> noBindDbProps;
    private List<String> cusQueryAttrs;
    private List<Object> subList;
    private String entitynumber;
    private String ksqlId;
    private List<Header> headers;

    public Map<String, Header> getTplHeaders() {
        return tplHeaders;
    }

    public Map<String, Object> getNoBindDbProps() {
        return noBindDbProps;
    }

    public List<String> getCusQueryAttrs() {
        return cusQueryAttrs;
    }

    public List<Object> getSubList() {
        return subList;
    }

    public String getEntitynumber() {
        return entitynumber;
    }

    public String getKsqlId() {
        return ksqlId;
    }

    public List<Header> getHeaders() {
        return headers;
    }

    public MultiExParam(Map<String, Header> tplHeaders, Map<String, Object> noBindDbProps, List<String> cusQueryAttrs, List<Object> subList, String entitynumber,
        String ksqlId, List<Header> headers) {
        this.tplHeaders = tplHeaders;
        this.noBindDbProps = noBindDbProps;
        this.cusQueryAttrs = cusQueryAttrs;
        this.subList = subList;
        this.entitynumber = entitynumber;
        this.ksqlId = ksqlId;
        this.headers = headers;
    }

}
