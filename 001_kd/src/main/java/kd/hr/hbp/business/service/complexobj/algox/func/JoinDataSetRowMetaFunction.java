/*
 * Passes each row through unchanged and reports the RowMeta given at construction as the result
 * schema, so that meta must match the incoming rows' field layout; no values are reordered or
 * converted.
 */
package kd.hr.hbp.business.service.complexobj.algox.func;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;

/**
 * 行数据原样返回，仅提供指定的RowMeta
 */
@ExcludeFromJacocoGeneratedReport
public class JoinDataSetRowMetaFunction extends MapFunction {
    private static final long serialVersionUID = 3093202131895850917L;
    
    private final RowMeta rowMeta;
    
    public JoinDataSetRowMetaFunction(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }
    
    @Override
    public RowX map(RowX rowX) {
        return rowX;
    }
    
    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
