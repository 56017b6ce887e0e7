package kd.hr.hbp.business.service.formula.enums;

public enum ConditionEnum {

  IF(FormulaKeyEnum.IF.getCode(), "if("),
  WHILE(FormulaKeyEnum.WHILE.getCode(), "while("),
  /**
   * ENDIF and END_WHILE share the text "}", so the expression alone
   * does not tell which constant produced it.
   */
  THEN(FormulaKeyEnum.THEN.getCode(), "){"),
  ELSEIF(FormulaKeyEnum.ELSEIF.getCode(), "}else if("),
  ELSE(FormulaKeyEnum.ELSE.getCode(), "}else{"),
  ENDIF(FormulaKeyEnum.ENDIF.getCode(), "}"),
  END_WHILE(FormulaKeyEnum.ENDWHILE.getCode(),"}");

  private final String name;
  private final String expression;

  public String getName() {
    return name;
  }

  public String getExpression() {
    return expression;
  }

  private ConditionEnum(String name, String expression){
    this.name = name;
    this.expression = expression;
  }
}
