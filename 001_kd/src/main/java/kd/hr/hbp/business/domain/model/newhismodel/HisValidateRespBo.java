/*
 * Carries the reply of a history-data check. It holds an error flag and message, a commons-lang3
 * Pair of Integer row values, a set of data-entity indexes, a record id and an effective-date
 * object, each filled through its setter.
 */
package kd.hr.hbp.business.domain.model.newhismodel;

import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

public class HisValidateRespBo {

    /**
     * Starts false, so a new response reports no error until setError(true) is called.
     */
    private boolean error = false;

    private String msg;

    /**
     * Package-visible, so code in this package can read or replace it directly as well as through
     * getRowPair and setRowPair.
     */
    Pair<Integer,Integer> rowPair;

    /**
     * A Set, so an index added twice appears only once.
     */
    private Set<Integer> dataEntityIndexSet;

    private Long boId;

    private EffStartEndDateBo effStartEndDateBo;


    public boolean isError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public EffStartEndDateBo getEffStartEndDateBo() {
        return effStartEndDateBo;
    }

    public void setEffStartEndDateBo(EffStartEndDateBo effStartEndDateBo) {
        this.effStartEndDateBo = effStartEndDateBo;
    }

    public Pair<Integer, Integer> getRowPair() {
        return rowPair;
    }

    public void setRowPair(Pair<Integer, Integer> rowPair) {
        this.rowPair = rowPair;
    }

    public Long getBoId() {
        return boId;
    }

    public void setBoId(Long boId) {
        this.boId = boId;
    }

    public Set<Integer> getDataEntityIndexSet() {
        return dataEntityIndexSet;
    }

    public void setDataEntityIndexSet(Set<Integer> dataEntityIndexSet) {
        this.dataEntityIndexSet = dataEntityIndexSet;
    }
}
