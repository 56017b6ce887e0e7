/*
 * Holds an array-index node and works out, at construction, the index code text that getCode
 * returns. The field is final, so the text never changes afterwards.
 */
package kd.hr.hbp.business.service.formula.entity.expression;

import kd.hr.hbp.business.service.formula.entity.node.OriginalNode;
import kd.hr.hbp.business.service.formula.enums.ExpressionNodeTypeEnum;
import kd.hr.hbp.business.service.formula.utils.FormulaUtils;

/**
 * 数组索引，如idx[1]
 *
 */
public class ArrayIndexExpression extends Expression {

    private static final long serialVersionUID = -7335008378423295725L;
    private final String code;

    public ArrayIndexExpression(OriginalNode value){
        setType(ExpressionNodeTypeEnum.ARRAY_INDEX);
        setNode(value);
        String nodeText = value.getNodeText();           

        /**
         * 索引不是整数时（如idx[k]），先为k的表达式生成临时变量，再替换进来
         */
        if(!FormulaUtils.isInteger(nodeText.substring(1,nodeText.length()-1))){
            code = nodeText.charAt(0)+"Integer.parseInt(String.valueOf("+FormulaUtils.getTempVariableCode(nodeText.substring(1,nodeText.length()-1)+"))")+nodeText.charAt(nodeText.length()-1);
        }else{
            code = nodeText;
        }            

    }
    public String getCode(){
        return code;
    }
}
