/*
 * Converts formula expressions between a display form, where fields are written as bracketed
 * display names, and a stored form, where they are "$number$" tokens, and checks them on the way.
 * parseFunctionExpr and replaceFieldName both feed transferExpr, which scans and rewrites field
 * tokens, collects undefined names and referenced field numbers, then calls handleBaseDataAndEnum.
 * That method parses the text with the formula parser and walks the tree. It turns literals
 * compared to base data fields into ids through queryBaseDataId and combo display names into
 * stored values, producing a display text (viewExpr) and an executable text (runExpr). Errors are
 * appended to a caller's StringBuilder with a null result; preExecuteExpr separately runs an
 * executor class chosen by name.
 */
package kd.hr.hbp.business.service.function;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.formula.excel.BinaryExpr;
import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.ExprList;
import kd.bos.formula.excel.FunCall;
import kd.bos.formula.excel.Operator;
import kd.bos.formula.excel.Paren;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisCommonService;
import kd.hr.hbp.business.function.service.AbstractFunctionExecuteService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumEntityTpl;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * Instances carry state across calls: fileSourceEnumMap is set by each six-argument
 * parseFunctionExpr call and stays in place for later replaceFieldName calls on the same instance,
 * which never reset it.
 */
public class FunctionSubPageService {

  private static final Log LOGGER = LogFactory.getLog(FunctionSubPageService.class);

  /**
   * Characters that end a bare token in transferExpr; inside brackets they are kept as part of the
   * name, so "[Base Pay]" stays one field name.
   */
  private final Set<Character> specialChar =
      Stream.of(
              '[',
              ']',
              '+',
              '-',
              '*',
              '/',
              '(',
              ')',
              '"',
              ',',
              ' ',
              '=',
              '>',
              '<',
              '!',
              '"')
          .collect(Collectors.toSet());

  /**
   * Bare words accepted as literals or logical operators instead of being reported as undefined
   * field names; matching is case-sensitive, so "True" is not accepted.
   */
  private final Set<String> specialStr =
      Stream.of("true", "false", "and", "or", "null", "NULL").collect(Collectors.toSet());

  /**
   * Matches optionally signed integers and decimals such as "10", "-3" or "+2.5"; "1." and ".5" do
   * not match.
   */
  private static final Pattern numberPattern =
      Pattern.compile("^([-+])?\\d+(\\.\\d+)?$");

  private static final String FIELD_NAME = "fieldName";

  private static final String FIELD_NUMBER = "fieldNumber";

  /**
   * Null unless set by the six-argument overload; when non-null, parseEnum skips combo value
   * conversion entirely.
   */
  private Map<String, List<String>> fileSourceEnumMap = null;

  public Map<String, Object> parseFunctionExpr(
      StringBuilder errorMsg,
      String expr,
      String fieldStr,
      Map<String, String> baseDataMap,
      Map<String, String> enumEntityNumMap) {
    return parseFunctionExpr(errorMsg, expr, fieldStr, baseDataMap, enumEntityNumMap, null);
  }

  /**
   * Fields in the expression are written as "[display name]", so fieldStr must be a JSON object
   * whose keys include the brackets, e.g. {"[Age]":"p.age"}. A null return means failure with the
   * reason appended to errorMsg; any exception, including the KDBizException from validSplit, is
   * logged and replaced by the generic syntax message.
   */
  public Map<String, Object> parseFunctionExpr(
      StringBuilder errorMsg,
      String expr,
      String fieldStr,
      Map<String, String> baseDataMap,
      Map<String, String> enumEntityNumMap,
      Map<String, List<String>> fileSourceEnumMap) {
    this.fileSourceEnumMap = fileSourceEnumMap;
    // An empty fieldStr leaves an empty map, so every bracketed name is then reported as
    // undefined.
    Map<String, String> fieldMap = Collections.emptyMap();
    if (HRStringUtils.isNotEmpty(fieldStr)) {
      fieldMap = SerializationUtils.fromJsonString(fieldStr, Map.class);
    }
    Map<String, Object> resultMap = null;
    try {
      resultMap = transferExpr(expr, fieldMap, baseDataMap, enumEntityNumMap, false, errorMsg);
    } catch (Exception ex) {
      LOGGER.error("ReportFunctionSubPagePlugin parseFunctionExpr error:", ex);
      errorMsg.append(
          ResManager.loadKDString(
              "表达式解析失败，请检查表达式语法。", "ReportFunctionSubPagePlugin_1", "hrmp-hbp-formplugin"));
    }
    return resultMap;
  }

  /**
   * With both maps empty, handleBaseDataAndEnum returns the rewritten expression as both viewExpr
   * and runExpr, so no base data or combo values are converted.
   */
  public Map<String, Object> parseFunctionExpr(
      StringBuilder errorMsg, String expr, String fieldStr) {
    return parseFunctionExpr(
        errorMsg,
        expr,
        fieldStr,
        Maps.newHashMapWithExpectedSize(16),
        Maps.newHashMapWithExpectedSize(16));
  }

  /**
   * Loads the executor class by name and needs a public no-argument constructor; a missing class,
   * failed instantiation or any error in preExecute yields null plus the generic message in
   * errorMsg.
   */
  public Object preExecuteExpr(
      String expr,
      Map<String, Object> paramMap,
      StringBuilder errorMsg,
      String functionExecuteServiceClassName) {
    Object result = null;
    try {
      Class<AbstractFunctionExecuteService> serviceClass =
          (Class<AbstractFunctionExecuteService>) Class.forName(functionExecuteServiceClassName);
      AbstractFunctionExecuteService service = serviceClass.newInstance();
      result = service.preExecute(expr, paramMap);
    } catch (Exception ex) {
      LOGGER.error(ex);
      errorMsg.append(
          ResManager.loadKDString(
              "表达式解析失败，请检查表达式语法。", "ReportFunctionSubPagePlugin_1", "hrmp-hbp-formplugin"));
    }
    return result;
  }

  /**
   * Runs transferExpr in reverse (replaceName true): each "$number$" token becomes "[display
   * name]", base data ids become quoted names or numbers, combo values become item names, and the
   * display form is returned. Empty input or an empty field list returns parsedExpr as is.
   */
  public String replaceFieldName(String parsedExpr, List<Map<String, Object>> fields) {

    if (HRStringUtils.isEmpty(parsedExpr) || fields.isEmpty()) {
      return parsedExpr;
    }

    Map<String, String> fieldsMap = Maps.newHashMapWithExpectedSize(fields.size());
    Map<String, String> baseDataMap = Maps.newHashMapWithExpectedSize(fields.size());
    Map<String, String> enumEntityNumMap = Maps.newHashMapWithExpectedSize(fields.size());
    for (Map<String, Object> field : fields) {

      // 多语言问题
      Object nameObj = field.get(FIELD_NAME);
      // The name is either a plain string or a multilingual value; the latter is round-tripped
      // through JSON into a LocaleString and its value for the current locale is used.
      String name;
      if (nameObj instanceof String) {
        name = (String) nameObj;
      } else {
        LocaleString nameLocaleStr =
            SerializationUtils.fromJsonString(JSONObject.toJSONString(nameObj), LocaleString.class);
        name = nameLocaleStr.getLocaleValue();
      }
      String number = (String) field.get(FIELD_NUMBER);
      // This map goes from number to bracketed name, the reverse of what parseFunctionExpr
      // receives, because stored tokens are looked up by number.
      fieldsMap.put(number, ("[" + name + "]"));

      String baseDataNum = (String) field.get("baseDataNum");
      // Keys keep the surrounding dollar signs because transferExpr looks them up with the
      // complete "$number$" token before re-keying them by display name.
      if ((number.endsWith(".name") || number.endsWith(".number"))
          && HRStringUtils.isNotEmpty(baseDataNum)) {
        baseDataMap.put("$" + number + "$", baseDataNum);
      }

      String enumEntityNum = (String) field.get("enumEntityNum");
      if (HRStringUtils.isNotEmpty(enumEntityNum)) {
        enumEntityNumMap.put("$" + number + "$", enumEntityNum);
      }
    }
    Map<String, Object> resultMap =
        transferExpr(parsedExpr, fieldsMap, baseDataMap, enumEntityNumMap, true, new StringBuilder());
    // Null means a number was not in fields or validation failed; the stored expression is then
    // returned untouched and the error text is discarded.
    if (resultMap == null) {
      return parsedExpr;
    }
    return (String) resultMap.get("viewExpr");
  }

  public Map<String, Object> transferExpr(
      String expr,
      Map<String, String> fieldMap,
      Map<String, String> baseDataMap,
      Map<String, String> enumEntityNumMap,
      boolean replaceName,
      StringBuilder errorMsg) {

    Map<String, String> baseDataNameOrNumMap = Maps.newHashMapWithExpectedSize(16);
    // Whitespace is normalized first: runs collapse to one space and spaces before "(" vanish, so
    // "SUM (x)" becomes "SUM(x)" and the function name is the token pending when "(" arrives. All
    // index arithmetic below refers to this normalized text.
    expr = expr.trim();
    expr = expr.replaceAll("\\s+", " ");
    expr = expr.replaceAll("\\s+(\\()", "$1");

    StringBuilder fieldSb = new StringBuilder();
    StringBuilder undefinedFieldNameSb = new StringBuilder();
    Set<String> refFieldNums = Sets.newHashSetWithExpectedSize(16);
    boolean isUseFunction = false;
    // startIndex marks where the pending token starts in expr and currentIndex the position of the
    // current character; since expr is rewritten while exprArr keeps the original characters,
    // currentIndex is shifted by each length change.
    int startIndex = 0;
    int currentIndex = 0;
    boolean isQuotation = false;
    boolean isField = false;
    // firstUnit holds the first operand seen and split the last operator character after it;
    // validSplit uses both to reject two operands with nothing between them.
    String firstUnit = null;
    char split = ' ';
    // Maps "var1", "var2", ... to each field token in order of appearance; a field used twice gets
    // two entries.
    Map<String, String> varMap = Maps.newHashMapWithExpectedSize(16);
    int varCount = 1;
    char[] exprArr = expr.toCharArray();
    for (char chr : exprArr) {
      if (specialChar.contains(chr)) {
        // Spaces, quotes and brackets never count as operators, so split stays ' ' until an
        // operator or parenthesis appears after the first operand.
        if (firstUnit != null
            && chr != ' '
            && chr != '"'
            && chr != '['
            && chr != ']') {
          split = chr;
        }
        // Inside brackets, delimiters such as spaces or "+" belong to the display name; only "]"
        // closes it.
        if (isField && chr != ']') {
          fieldSb.append(chr);
        }

        if (chr == '[') {
          isField = true;
        }

        // On the closing quote a string literal counts as an operand for validSplit; quoted
        // characters themselves are never collected (see the else branch below).
        if (chr == '"') {
          if (!replaceName && isQuotation) {
            firstUnit = validSplit(firstUnit, fieldSb.toString(), split);
          }
          isQuotation = !isQuotation;
        }

        if (fieldSb.length() > 0) {

          // A bare token directly followed by "(" is a function name, which marks the expression
          // as using functions.
          if (!isField && chr == '(') {
            isUseFunction = true;
          }

          // Function names, keywords and numbers are accepted and dropped, as is a bare token
          // pending when a quote opens.
          if (!isField
              && (chr == '('
                  || isQuotation
                  || specialStr.contains(fieldSb.toString())
                  || numberPattern.matcher(fieldSb.toString()).matches())) {
            // 括号不参与firstUnit计算
            if (!replaceName && chr != '(') {
              firstUnit = validSplit(firstUnit, fieldSb.toString(), split);
            }
            fieldSb = new StringBuilder();
          } else if (chr == ']') {
            String fieldNum = fieldMap.get(getFullFieldNum(fieldSb.toString()));
            if (fieldNum == null) {
              undefinedFieldNameSb.append(fieldSb).append(',');
            } else {
              String newFieldNum = "$" + fieldNum + "$";
              varMap.put("var" + varCount++, newFieldNum);
              // 用于区分，表达式解析时指定名称
              if (fieldNum.endsWith(".name")) {
                baseDataNameOrNumMap.put(newFieldNum, "name");
              } else if (fieldNum.endsWith(".number")) {
                baseDataNameOrNumMap.put(newFieldNum, "number");
              }
              // startIndex - 1 is the "[" and currentIndex the "]", so the whole bracketed name is
              // swapped for "$number$".
              expr = expr.substring(0, startIndex - 1) + newFieldNum + expr.substring(currentIndex + 1);
              // Moves currentIndex to the closing "$" of the new token. Example: "[Age] > 3" with
              // Age mapped to "p.age": startIndex 1, currentIndex 4; expr becomes "$p.age$ > 3"
              // and currentIndex becomes 4 + 7 - 3 - 2 = 6, so after the increment below the space
              // is at 7 in the new text.
              currentIndex = currentIndex + newFieldNum.length() - fieldSb.length() - 2;
              refFieldNums.add(fieldNum);
            }
            if (!replaceName) {
              // An unknown name passes null here, which sets firstUnit back to null when
              // validSplit does not throw.
              firstUnit = validSplit(firstUnit, fieldNum, split);
            }
            fieldSb = new StringBuilder();
            isField = false;
          } else if (fieldSb.length() > 0 && chr == '[') {
            undefinedFieldNameSb.append(fieldSb).append(',');
            fieldSb = new StringBuilder();
          } else {
            // Other delimiters inside a bracketed name advance currentIndex without moving
            // startIndex, so startIndex still points at the name's start when "]" arrives.
            currentIndex++;
            continue;
          }
        }
        currentIndex++;
        startIndex = currentIndex;

      } else {
        // Reverse mode only: a "$" ending a token that began with "$" (the opening one was
        // collected as an ordinary character) completes "$number$".
        if (replaceName && chr == '$' && fieldSb.length() > 0) {
          fieldSb.append(chr);
          // Removing and re-putting under the display name keys these maps like the varMap values,
          // which parseBaseDataAndEnum uses for lookup.
          String baseDataNum = baseDataMap.remove(fieldSb.toString());
          String enumEntityNum = enumEntityNumMap.remove(fieldSb.toString());
          fieldSb = new StringBuilder(fieldSb.substring(1, fieldSb.length() - 1));
          String fieldNum = fieldMap.get(fieldSb.toString());
          if (fieldNum == null) {
            // A number missing from fieldMap aborts the whole reverse conversion; replaceFieldName
            // then keeps the stored text.
            return null;
          }

          if (baseDataNum != null) {
            baseDataMap.put(fieldNum, baseDataNum);
          }
          
          if (enumEntityNum != null) {
            enumEntityNumMap.put(fieldNum, enumEntityNum);
          }
          
          varMap.put("var" + varCount++, fieldNum);
          // 用于区分，表达式解析时指定名称
          if (fieldSb.toString().endsWith(".name")) {
            baseDataNameOrNumMap.put(fieldNum, "name");
          } else if (fieldSb.toString().endsWith(".number")) {
            baseDataNameOrNumMap.put(fieldNum, "number");
          }
          // startIndex is the opening "$" and currentIndex the closing one.
          expr = expr.substring(0, startIndex) + fieldNum + expr.substring(currentIndex + 1);
          currentIndex = currentIndex + fieldNum.length() - fieldSb.length();
          refFieldNums.add(fieldNum);

          // The extra -2 covers the two dollar signs that fieldSb's length no longer includes.
          // Example: "$p.age$ > 3" with "[Age]": currentIndex 6 becomes 6 + 5 - 5 - 2 = 4, the
          // "]", so the space then sits at 5.
          currentIndex -= 2;
          fieldSb = new StringBuilder();
        } else {
          // Characters inside quotes are skipped, so literal text is never looked up as a field.
          if (!isQuotation) {
            fieldSb.append(chr);
          }
        }
        currentIndex++;
      }
    }

    // A token still pending at the end, such as an unclosed "[Name" or a trailing bare word, is
    // reported unless its bracketed form is a known field.
    if (fieldSb.length() > 0
        && (isField
            || (!isQuotation
                && !specialStr.contains(fieldSb.toString())
                && !numberPattern.matcher(fieldSb.toString()).matches()))) {
      String fieldNum = fieldMap.get(getFullFieldNum(fieldSb.toString()));
      if (fieldNum == null) {
        undefinedFieldNameSb.append(fieldSb).append(',');
      }
    }

    // Names are joined with commas; substring drops the trailing one.
    if (undefinedFieldNameSb.length() > 0) {
      errorMsg.append(
          ResManager.loadKDString(
                  "表达式中出现了未定义的字段名或符号：", "ReportFunctionSubPagePlugin_2", "hrmp-hbp-formplugin"))
          .append(undefinedFieldNameSb.substring(0, undefinedFieldNameSb.length() - 1));
      return null;
    }

    // "$$" arises when two field tokens touch, e.g. "[A] + [B][C]" becomes "$a$ + $b$$c$";
    // validSplit only catches this right after the first operand.
    if (expr.contains("$$")) {
      errorMsg.append(
          ResManager.loadKDString(
              "表达式解析失败，请检查表达式语法。", "ReportFunctionSubPagePlugin_1", "hrmp-hbp-formplugin"));
      return null;
    }

    // Value-to-key map where the first key wins for duplicate values; in reverse mode it maps
    // "[name]" back to the number for handleEntityEnum.
    Map<String, String> fieldReversMap =
        fieldMap
            .entrySet()
            .stream()
            .collect(Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey, (k1, k2) -> k1));

    Map<String, Object> result =
        handleBaseDataAndEnum(
            expr,
            varMap,
            baseDataMap,
            replaceName,
            baseDataNameOrNumMap,
            enumEntityNumMap,
            refFieldNums,
            fieldReversMap,
            errorMsg);
    // Any text in errorMsg, including text the caller put there beforehand, makes the result null.
    if (errorMsg.length() > 0) {
      return null;
    }

    result.put("expr", expr);
    result.put("refFieldNums", refFieldNums);
    result.put("isUseFunc", isUseFunction);
    return result;
  }

  private String getFullFieldNum(String fieldNum) {
    return "[" + fieldNum + "]";
  }

  private String validSplit(String firstUnit, String fieldNum, char split) {
    if (firstUnit != null && split == ' ') {
      throw new KDBizException(
          ResManager.loadKDString(
              "表达式解析失败，请检查表达式语法。", "FunctionSubPageService_4", "hrmp-hbp-business"));
    }
    return fieldNum;
  }

  /**
   * Field tokens are swapped for the varN placeholders before parsing and restored afterwards, so
   * the parser only sees plain names. viewExpr and runExpr differ only where a base data name or
   * number was replaced by an id together with a switch to the ".id" field.
   */
  public Map<String, Object> handleBaseDataAndEnum(
      String parsedExpr,
      Map<String, String> varMap,
      Map<String, String> baseDataMap,
      boolean replaceName,
      Map<String, String> baseDataNameOrNumMap,
      Map<String, String> enumEntityNumMap,
      Set<String> refFieldNums,
      Map<String, String> fieldReversMap,
      StringBuilder errorMsg) {

    Map<String, Object> result = Maps.newHashMapWithExpectedSize(16);
    // Nothing to convert, so both forms are the input.
    if (varMap.isEmpty() || (baseDataMap.isEmpty() && enumEntityNumMap.isEmpty())) {
      result.put("viewExpr", parsedExpr);
      result.put("runExpr", parsedExpr);
      return result;
    }

    for (Map.Entry<String, String> varEntry : varMap.entrySet()) {
      String newVar = varEntry.getKey();
      String originVar = varEntry.getValue();
      parsedExpr = parsedExpr.replace(originVar, newVar);
    }

    // Both buffers start from the parser's own rendering, so the "left op right" strings built
    // later from node toString() values can match their text.
    Expr expr = AbstractFunctionExecuteService.getExpr(parsedExpr);
    StringBuilder viewExpr = new StringBuilder(expr.toString());
    StringBuilder runExpr = new StringBuilder(expr.toString());
    parseBaseDataAndEnum(
        expr,
        viewExpr,
        runExpr,
        varMap,
        baseDataMap,
        replaceName,
        baseDataNameOrNumMap,
        enumEntityNumMap,
        refFieldNums,
        fieldReversMap,
        errorMsg);

    String finalViewExpr = viewExpr.toString();
    String finalRunExpr = runExpr.toString();
    // Longer keys go first so "var1" cannot corrupt "var10": replacing "var1" first would turn
    // "var10" into "$x$0".
    for (Map.Entry<String, String> varEntry :
        varMap.entrySet().stream()
            .sorted((a, b) -> b.getKey().length() - a.getKey().length())
            .collect(Collectors.toList())) {
      String originVar = varEntry.getKey();
      String newVar = varEntry.getValue();
      finalViewExpr = finalViewExpr.replace(originVar, newVar);
      finalRunExpr = finalRunExpr.replace(originVar, newVar);
    }

    // Any single quote directly beside a double quote is dropped, leaving only the double quote.
    finalViewExpr = finalViewExpr.replace("'\"", "\"");
    finalViewExpr = finalViewExpr.replace("\"'", "\"");

    finalRunExpr = finalRunExpr.replace("'\"", "\"");
    finalRunExpr = finalRunExpr.replace("\"'", "\"");

    result.put("viewExpr", finalViewExpr);
    result.put("runExpr", finalRunExpr);
    return result;
  }

  /**
   * Depth-first walk over the parsed tree; only "=" and "!=" nodes are rewritten, but both sides
   * of every binary node are still visited, so comparisons nested in functions, lists or
   * parentheses are found too.
   */
  private void parseBaseDataAndEnum(
      Expr expr,
      StringBuilder viewExpr,
      StringBuilder runExpr,
      Map<String, String> varMap,
      Map<String, String> baseDataMap,
      boolean replaceName,
      Map<String, String> baseDataNameOrNumMap,
      Map<String, String> enumEntityNumMap,
      Set<String> refFieldNums,
      Map<String, String> fieldReversMap,
      StringBuilder errorMsg) {

    if (expr == null) {
      return;
    }

    if (expr instanceof BinaryExpr) {

      BinaryExpr binaryExpr = (BinaryExpr) expr;
      Operator operator = binaryExpr.getOperator();
      Expr left = binaryExpr.getLeft();
      Expr right = binaryExpr.getRight();
      if (HRStringUtils.equals(operator.getName(), "=")
          || HRStringUtils.equals(operator.getName(), "!=")) {

        // Only a field on the left side is recognized; in "'HR' = var1" no var is found and the
        // comparison stays as written.
        String var = varMap.get(left.toString());
        String baseDataNum = baseDataMap.get(var);
        String enumEntityNum = enumEntityNumMap.get(var);
        String value = right.toString();
        // Outside reverse mode only single-quoted literals are converted; in reverse mode stored
        // ids and values may be bare, so any non-empty value qualifies.
        if (HRStringUtils.isNotEmpty(value)
            && ((value.startsWith("'") && value.endsWith("'")) || replaceName)) {
          if (HRStringUtils.isNotEmpty(baseDataNum)) {
            parseBaseData(
                var,
                baseDataNum,
                value,
                left,
                viewExpr,
                runExpr,
                replaceName,
                baseDataNameOrNumMap,
                refFieldNums,
                operator.getName(),
                errorMsg);
          }
          if (HRStringUtils.isNotEmpty(enumEntityNum)) {
            parseEnum(
                var, enumEntityNum, value, left, viewExpr, runExpr, replaceName, fieldReversMap, operator.getName(), errorMsg);
          }
        }
      }

      parseBaseDataAndEnum(
          left,
          viewExpr,
          runExpr,
          varMap,
          baseDataMap,
          replaceName,
          baseDataNameOrNumMap,
          enumEntityNumMap,
          refFieldNums,
          fieldReversMap,
          errorMsg);
      parseBaseDataAndEnum(
          right,
          viewExpr,
          runExpr,
          varMap,
          baseDataMap,
          replaceName,
          baseDataNameOrNumMap,
          enumEntityNumMap,
          refFieldNums,
          fieldReversMap,
          errorMsg);

    } else if (expr instanceof ExprList) {

      ExprList exprList = (ExprList) expr;
      if (exprList.list != null) {
        for (Expr expr1 : exprList.list) {
          parseBaseDataAndEnum(
              expr1,
              viewExpr,
              runExpr,
              varMap,
              baseDataMap,
              replaceName,
              baseDataNameOrNumMap,
              enumEntityNumMap,
              refFieldNums,
              fieldReversMap,
              errorMsg);
        }
      }

    } else if (expr instanceof FunCall) {

      FunCall funCall = (FunCall) expr;
      if (funCall.getParams() != null) {
        for (Expr expr1 : funCall.getParams()) {
          parseBaseDataAndEnum(
              expr1,
              viewExpr,
              runExpr,
              varMap,
              baseDataMap,
              replaceName,
              baseDataNameOrNumMap,
              enumEntityNumMap,
              refFieldNums,
              fieldReversMap,
              errorMsg);
        }
      }
    } else if (expr instanceof Paren) {
      Expr expr1 = ((Paren) expr).getExpr();
      if (expr1 != null) {
        parseBaseDataAndEnum(
            expr1,
            viewExpr,
            runExpr,
            varMap,
            baseDataMap,
            replaceName,
            baseDataNameOrNumMap,
            enumEntityNumMap,
            refFieldNums,
            fieldReversMap,
            errorMsg);
      }
    }
  }

  /**
   * Example: for "$org.name$ = 'HR'", parsed as "var1 = 'HR'", a found id of 100 yields view
   * "$org.name$ = 100" and run "$org.id$ = 100", and "org.id" joins the referenced fields. In
   * reverse mode the stored id is turned back into a quoted name or number.
   */
  private void parseBaseData(
      String var,
      String baseDataNum,
      String value,
      Expr left,
      StringBuilder viewExpr,
      StringBuilder runExpr,
      boolean replaceName,
      Map<String, String> baseDataNameOrNumMap,
      Set<String> refFieldNums,
      String op,
      StringBuilder errorMsg) {

    Object baseDataId = null;
    String newVar = var;
    String nameOrNum = baseDataNameOrNumMap.get(var);
    // A NULL comparison needs no lookup and keeps the original field in both texts.
    boolean valueIsNull = HRStringUtils.equalsIgnoreCase(value, "NULL");
    if (!valueIsNull) {
      if (HRStringUtils.equals(nameOrNum, "number")) {
        baseDataId = queryBaseDataId(baseDataNum, "number", value, replaceName);
        newVar = var.replace(".number$", ".id$");
      } else if (HRStringUtils.equals(nameOrNum, "name")) {
        baseDataId = queryBaseDataId(baseDataNum, "name", value, replaceName);
        newVar = var.replace(".name$", ".id$");
      }
    }
    if (baseDataId == null && !valueIsNull) {
      // In reverse mode an unresolved id is left as stored, without an error.
      if (replaceName) {
        return;
      }
      value = value.replace("'", "");
      String baseDataName =
          EntityMetadataCache.getDataEntityType(baseDataNum).getDisplayName().getLocaleValue();
      if (HRStringUtils.equals(nameOrNum, "name")) {
        errorMsg.append(
            String.format(
                ResManager.loadKDString(
                    "系统中不存在名称为%1$s的%2$s，请检查配置信息是否准确。",
                        "FunctionSubPageService_2", "hrmp-hbp-business"),
                value,
                baseDataName));
      } else {
        errorMsg.append(
            String.format(
                ResManager.loadKDString(
                    "系统中不存在编码为%1$s的%2$s，请检查配置信息是否准确。",
                        "FunctionSubPageService_3", "hrmp-hbp-business"),
                value,
                baseDataName));
      }

    } else {
      if (valueIsNull) {
        baseDataId = "NULL";
      }
      // The replacement only takes effect if the text holds left, op and value separated by single
      // spaces exactly like this.
      String origin = left.toString() + ' ' + op + ' ' + value;
      String viewExprStr = viewExpr.toString().replace(origin, var + ' ' + op + ' ' + baseDataId);
      viewExpr.replace(0, viewExpr.length(), viewExprStr);

      String runExprStr = runExpr.toString().replace(origin, newVar + ' ' + op + ' ' + baseDataId);
      runExpr.replace(0, runExpr.length(), runExprStr);

      if (!replaceName) {
        refFieldNums.add(newVar.replace("$", ""));
      }
    }
  }

  private void parseEnum(
      String var,
      String enumEntityNum,
      String value,
      Expr left,
      StringBuilder viewExpr,
      StringBuilder runExpr,
      boolean replaceName,
      Map<String, String> fieldReversMap,
      String op,
      StringBuilder errorMsg) {

    // Combo conversion runs only while no fileSourceEnumMap is set; otherwise the comparison is
    // left unchanged.
    if (fileSourceEnumMap == null) {
      handleEntityEnum(var, enumEntityNum, value, left, viewExpr, runExpr, replaceName, fieldReversMap, op, errorMsg);
    }
  }

  /**
   * The field is found on the entity by the last segment of its number, e.g. "p.gender" is looked
   * up as "gender"; only combo properties are converted.
   */
  private void handleEntityEnum(
      String var,
      String enumEntityNum,
      String value,
      Expr left,
      StringBuilder viewExpr,
      StringBuilder runExpr,
      boolean replaceName,
      Map<String, String> fieldReversMap,
      String op,
      StringBuilder errorMsg) {

    MainEntityType entityType = EntityMetadataCache.getDataEntityType(enumEntityNum);
    String fieldNum;
    // In reverse mode var is "[name]", so the number comes from the reversed field map; otherwise
    // var is "$number$".
    if (replaceName) {
      fieldNum = fieldReversMap.get(var);
    } else {
      fieldNum = var.replace("$", "");
    }
    
    if (fieldNum.contains(".")) {
      fieldNum = fieldNum.substring(fieldNum.lastIndexOf('.') + 1);
    }
    
    IDataEntityProperty property = entityType.getAllFields().get(fieldNum);
    if (property == null) {
      errorMsg.append(
          String.format(
              ResManager.loadKDString(
                  "解析失败，实体%1$s中不存在%2$s字段。", "FunctionSubPageService_1", "hrmp-hbp-business"),
              enumEntityNum,
              fieldNum));
      return;
    }

    if (property instanceof ComboProp) {

      // Quotes of both kinds are stripped before comparing with the combo items.
      final String finalVal = value.replace("'", "");
      final String finalValue = finalVal.replace("\"", "");

      List<ValueMapItem> comboItems = ((ComboProp) property).getComboItems();
      // Reverse mode turns a stored item value into its quoted display name in viewExpr only;
      // forward mode turns a display name into its quoted value in both texts. An unmatched value
      // is left as written, without an error.
      if (replaceName) {

        comboItems
            .stream()
            .filter(item -> HRStringUtils.equals(item.getValue(), finalValue))
            .findAny()
            .ifPresent(
                item -> {
                  String itemNum = "\"" + item.getName().getLocaleValue() + "\"";
                  String leftVar = left.toString();
                  String origin = leftVar + ' ' + op + ' ' + value;
                  String viewExprStr =
                      viewExpr.toString().replace(origin, leftVar + ' ' + op + ' ' + itemNum);
                  viewExpr.replace(0, viewExpr.length(), viewExprStr);
                });
      } else {
        Optional<ValueMapItem> comboItemOp =
            comboItems
                .stream()
                .filter(
                    item -> HRStringUtils.equals(item.getName().getLocaleValue(), finalValue))
                .findAny();
        if (comboItemOp.isPresent()) {
          String itemNum = "\"" + comboItemOp.get().getValue() + "\"";
          String leftVar = left.toString();
          String origin = leftVar + ' ' + op + ' ' + value;
          String runExprStr =
              runExpr.toString().replace(origin, leftVar + ' ' + op + ' ' + itemNum);
          runExpr.replace(0, runExpr.length(), runExprStr);

          String viewExprStr =
              viewExpr.toString().replace(origin, leftVar + ' ' + op + ' ' + itemNum);
          viewExpr.replace(0, viewExpr.length(), viewExprStr);
        }
      }
    }
  }

  /**
   * Forward mode finds the id of the baseDataNum record whose field equals the unquoted literal;
   * reverse mode finds the record by id and returns its field value in double quotes. Null means
   * no record matched.
   */
  private Object queryBaseDataId(String baseDataNum, String field, String var, boolean replaceName) {

    HRBaseServiceHelper helper = new HRBaseServiceHelper(baseDataNum);
    Class<?> propertyType = EntityMetadataCache.getDataEntityType(baseDataNum).getPrimaryKey().getPropertyType();
    // The primary key type decides whether ids appear bare (long) or double-quoted in the
    // expressions.
    boolean idTypeIsLong = propertyType == long.class 
            || propertyType == Long.class;

    if (replaceName) {
      Object value = var;
      try {
        if (idTypeIsLong) {
        	value = Long.valueOf(var);
        } else {
        	var = var.replace("'", "");
          value = var.replace("\"", "");	
        	
        }
        DynamicObject baseDataDy = helper.queryOriginalOne(field, new QFilter[] {new QFilter("id", "=", value)});
        if (baseDataDy == null) {
          return null;
        } else {
          return "\"" + baseDataDy.get(field) + "\"";
        }
      } catch (Exception e) {
        // Any failure, such as a non-numeric id with a long key, returns the input itself, which
        // parseBaseData treats as found and writes back unchanged.
        return value;
      }
    } else {
      var = var.replace("'", "");
      var = var.replace("\"", "");
      // 特定岗位级别查询引用字段为岗位级别时，只查询当前版本岗位级别
      DynamicObject baseDataDy;
      // Job grades are restricted to the current version of their grade scheme.
      if (HRStringUtils.equals("hbjm_jobgradehr", baseDataNum)) {
        QFilter jobGradQFilter =
            new QFilter(field, "=", var)
                .and(new QFilter("jobgradescm.iscurrentversion", "=", Boolean.TRUE));
        baseDataDy = helper.queryOriginalOne("id", new QFilter[] {jobGradQFilter});
      } else {
        // 多版本基础资料只查询当前版本
        String entityType = HisCommonService.getInstance().entityInhRelation(baseDataNum);
        // For the two time-sequence history templates only the current version is matched, so
        // older versions sharing a name or number are not picked.
        if (EnumEntityTpl.LINETIMESEQ_TPL.getNumber().equals(entityType)
            || EnumEntityTpl.NONLINETIMESEQ_TPL.getNumber().equals(entityType)) {
          QFilter hisFilter = new QFilter("iscurrentversion", "=", Boolean.TRUE);
          baseDataDy = helper.queryOriginalOne("id", new QFilter[] {hisFilter, new QFilter(field, "=", var)});
        } else {
          baseDataDy = helper.queryOriginalOne("id", new QFilter[] {new QFilter(field, "=", var)});
        }
      }

      if (baseDataDy == null) {
        return null;
      } else {
    	// Long ids are returned raw for numeric comparison; other ids are wrapped in double
    	// quotes.
    	if (idTypeIsLong) {
    		return baseDataDy.get("id");
    	} else {
            return "\"" + baseDataDy.getString("id") + "\"";
    	}
      }
    }
  }
}
