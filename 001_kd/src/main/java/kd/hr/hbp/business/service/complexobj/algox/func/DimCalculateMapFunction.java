/*
 * Evaluates only dimension calculated fields, reusing the per-row evaluation of
 * CalculateMapFunction with the parser's dimension calculated-field map as its source.
 */
package kd.hr.hbp.business.service.complexobj.algox.func;

import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.hr.hbp.business.service.complexobj.algox.model.AlgoXFieldInfo;
import kd.hr.hbp.business.service.complexobj.algox.parser.AlgoXParser;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;

/**
 * @Description 维度计算字段mapfuncion
 */
public class DimCalculateMapFunction extends CalculateMapFunction {
    private static final long serialVersionUID = -3149802223036010412L;

    public DimCalculateMapFunction(RowMeta rowMeta, AlgoXParser algoxParser, HRComplexObjContext complexObjCont) {
        super(rowMeta, algoxParser, complexObjCont);
    }

    /**
     * Called from the parent constructor, at a point where algoxParser has already been assigned.
     */
    @Override
    protected Map<String, AlgoXFieldInfo> getCalculateFieldInfoMap() {
        return this.algoxParser.getDimCalculateFieldInfoMap();
    }
}
