/*
 * An output node that collects the item expressions to export. The list is presized for 10 through
 * Guava's Lists, which is a hint rather than a limit.
 */
package kd.hr.hbp.business.service.formula.entity.expression;

import com.google.common.collect.Lists;

import java.util.List;

import kd.hr.hbp.business.service.formula.entity.node.OriginalNode;
import kd.hr.hbp.business.service.formula.enums.ExpressionNodeTypeEnum;

/**
 * 输出表达式
 *
 */
public class ExportExpression extends Expression {
    private static final long serialVersionUID = -2408760915020788590L;
    private final List<Expression> exportItems;

    public ExportExpression(OriginalNode exportNode){
        setType(ExpressionNodeTypeEnum.EXPORT);
        setNode(exportNode);
        this.exportItems = Lists.newArrayListWithExpectedSize(10);
    }

    /**
     * Returns the live list itself, so callers can change it directly.
     */
    public List<Expression> getExportItems() {
        return exportItems;
    }

    public void addExportItem(ItemExpression item) {
        // Null items are dropped silently, so this method never puts null into the list.
        if(item != null){
            this.exportItems.add(item);
        }
    }
}
