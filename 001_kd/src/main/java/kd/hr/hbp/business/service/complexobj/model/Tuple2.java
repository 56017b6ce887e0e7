package kd.hr.hbp.business.service.complexobj.model;

/**
 * An immutable pair, with the field names of the flink Tuple2 used elsewhere in complexobj.
 */
public class Tuple2<T0, T1> {

    public final T0 f0;

    public final T1 f1;

    /**
     * There is no equals override: pairs holding equal values are still distinct.
     */
    public Tuple2(T0 f0, T1 f1) {
        this.f0 = f0;
        this.f1 = f1;
    }
}
