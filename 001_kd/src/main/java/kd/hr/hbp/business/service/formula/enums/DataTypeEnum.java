/*
 * Names the data types the formula engine uses, each with a code and an alias. Loose type names
 * become a constant through getDataType. Array types and their element types are related through
 * ARRAY_TYPE, keyed by code. Alias text in any language is turned back into a constant by
 * getByAlias through ALIAS_CACHE_MAP, which getAliasCacheMap rebuilds at most every
 * UPDATE_INTERVAL.
 */
package kd.hr.hbp.business.service.formula.enums;

import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.LocaleString;
import kd.hr.hbp.business.service.formula.entity.HBPI18NParam;

/**
 * 统一的数据类型
 */
public enum DataTypeEnum {

  OBJECT("OBJECT", new HBPI18NParam("OBJECT", "DataTypeEnum_14", "hrmp-hbp-business")),
  NUM("NUM", new HBPI18NParam("NUM", "DataTypeEnum_0", "hrmp-hbp-business")),
  TEXT("TEXT", new HBPI18NParam("TEXT", "DataTypeEnum_1", "hrmp-hbp-business")),
  BOOLEAN("BOOLEAN", new HBPI18NParam("BOOLEAN", "DataTypeEnum_2", "hrmp-hbp-business")),
  INT("INT", new HBPI18NParam("INT", "DataTypeEnum_3", "hrmp-hbp-business")),
  DATE("DATE", new HBPI18NParam("DATE", "DataTypeEnum_4", "hrmp-hbp-business")),
  MONEY("MONEY", new HBPI18NParam("MONEY", "DataTypeEnum_5", "hrmp-hbp-business")),
  /**
   * For array constants the code differs from the constant name, e.g. ARRAY_STRING has code
   * ARR_TEXT and ARRAY_OBJECT has ARR_OBJ, and ARRAY_TYPE and isArrayType go by the code.
   */
  ARRAY_NUM("ARR_NUM", new HBPI18NParam("ARR_NUM", "DataTypeEnum_6", "hrmp-hbp-business")),
  ARRAY_STRING("ARR_TEXT", new HBPI18NParam("ARR_TEXT", "DataTypeEnum_7", "hrmp-hbp-business")),
  ARRAY_BOOLEAN("ARR_BOOLEAN", new HBPI18NParam("ARR_BOOLEAN", "DataTypeEnum_8", "hrmp-hbp-business")),
  ARRAY_INT("ARR_INT", new HBPI18NParam("ARR_INT", "DataTypeEnum_9", "hrmp-hbp-business")),
  ARRAY_DATE("ARR_DATE", new HBPI18NParam("ARR_DATE", "DataTypeEnum_10", "hrmp-hbp-business")),
  ARRAY_OBJECT("ARR_OBJ", new HBPI18NParam("ARR_OBJ", "DataTypeEnum_13", "hrmp-hbp-business")),
  BASE("BASE", new HBPI18NParam("BASE", "DataTypeEnum_11", "hrmp-hbp-business")),
  NULL("NULL", new HBPI18NParam("NULL", "DataTypeEnum_12", "hrmp-hbp-business")),
  DATETIME("DATETIME", new HBPI18NParam("DATETIME", "DataTypeEnum_15", "hrmp-hbp-business")),
  ;

  private final String code;
  private final HBPI18NParam alias;
  /**
   * 缓存别名数据，以便快速查找对应的枚举
   */
  private static volatile Map<String, DataTypeEnum> ALIAS_CACHE_MAP = Maps.newHashMapWithExpectedSize(16);
  /**
   * 上次更新ALIAS_CACHE_MAP时间戳，每隔10分钟更新一次
   */
  private static volatile long LAST_UPDATE_TIME = 0;
  /**
   * 10 * 60 * 1000 = 600000 milliseconds, that is ten minutes.
   */
  private static final long UPDATE_INTERVAL = 10 * 60 * 1000;

  DataTypeEnum(String code, HBPI18NParam alias) {
    this.code = code;
    this.alias = alias;
  }

  public String getCode() {
    return code;
  }

  public String getAlias() {
    return alias.loadKDString();
  }

  /**
   * Holds only the six array constants, keyed by code, and is filled in the static block below,
   * which runs after all constants exist.
   */
  private static final Map<String, DataTypeEnum> ARRAY_TYPE = new HashMap<>();

  static {
    ARRAY_TYPE.put(ARRAY_NUM.code, ARRAY_NUM);
    ARRAY_TYPE.put(ARRAY_STRING.code, ARRAY_STRING);
    ARRAY_TYPE.put(ARRAY_BOOLEAN.code, ARRAY_BOOLEAN);
    ARRAY_TYPE.put(ARRAY_INT.code, ARRAY_INT);
    ARRAY_TYPE.put(ARRAY_DATE.code, ARRAY_DATE);
    ARRAY_TYPE.put(ARRAY_OBJECT.code, ARRAY_OBJECT);
  }

  /**
   * Matches name case-insensitively against fixed spellings and returns null when none fits,
   * including for a null name. Examples: "Integer[]" and "array_int" give ARRAY_INT, and "amount"
   * gives MONEY. No spelling leads to the NULL constant.
   */
  public static DataTypeEnum getDataType(String name) {
    DataTypeEnum dataType = null;

    if ("string".equalsIgnoreCase(name) || "text".equalsIgnoreCase(name)) {
      dataType = TEXT;
    } else if ("decimal".equalsIgnoreCase(name) || "numberic".equalsIgnoreCase(name)
               || "bigdecimal".equalsIgnoreCase(name) || "num".equalsIgnoreCase(name)
        || "number".equalsIgnoreCase(name)) {
      dataType = NUM;
    } else if ("boolean".equalsIgnoreCase(name) || "bool".equalsIgnoreCase(name)) {
      dataType = BOOLEAN;
    } else if ("integer".equalsIgnoreCase(name) || "int".equalsIgnoreCase(name)) {
      dataType = INT;
    } else if ("date".equalsIgnoreCase(name)) {
      dataType = DATE;
    }else if ("datetime".equalsIgnoreCase(name)) {
      dataType = DATETIME;
    }else if ("object".equalsIgnoreCase(name)) {
        dataType = OBJECT;
    } else if ("array_num".equalsIgnoreCase(name) || "BigDecimal[]".equalsIgnoreCase(name)) {
      dataType = ARRAY_NUM;
    } else if ("array_string".equalsIgnoreCase(name) || "array_text".equalsIgnoreCase(name) || "String[]".equalsIgnoreCase(name)) {
      dataType = ARRAY_STRING;
    } else if ("array_boolean".equalsIgnoreCase(name) || "Boolean[]".equalsIgnoreCase(name) || "boolean[]".equalsIgnoreCase(name)) {
      dataType = ARRAY_BOOLEAN;
    } else if ("array_int".equalsIgnoreCase(name) || "Integer[]".equalsIgnoreCase(name) || "int[]".equalsIgnoreCase(name)) {
      dataType = ARRAY_INT;
    } else if ("array_date".equalsIgnoreCase(name) || "Date[]".equalsIgnoreCase(name)) {
      dataType = ARRAY_DATE;
    }else if ("array_obj".equalsIgnoreCase(name) || "array_object".equalsIgnoreCase(name) || "Object[]".equalsIgnoreCase(name)) {
        dataType = ARRAY_OBJECT;
    }else if ("amount".equalsIgnoreCase(name) || "money".equalsIgnoreCase(name)) {
      dataType = MONEY;
    } else if ("base".equalsIgnoreCase(name)) {
      dataType = BASE;
    }

    return dataType;
  }

  /**
   * Maps each of the six array types to its element type, e.g. ARRAY_NUM to NUM, and returns any
   * other value, including null or MONEY, unchanged.
   */
  public static DataTypeEnum changeArrayToSingleType(DataTypeEnum arrayType) {
    if (ARRAY_DATE == arrayType) {
      return DATE;
    }
    if (ARRAY_INT == arrayType) {
      return INT;
    }
    if (ARRAY_BOOLEAN == arrayType) {
      return BOOLEAN;
    }
    if (ARRAY_STRING == arrayType) {
      return TEXT;
    }
    if (ARRAY_NUM == arrayType) {
      return NUM;
    }
    if (ARRAY_OBJECT == arrayType) {
        return OBJECT;
    }
    return arrayType;
  }

  /**
   * A null type is never an array; otherwise the answer is whether its code is a key of
   * ARRAY_TYPE.
   */
  public static boolean isArrayType(DataTypeEnum type) {
    if (Objects.isNull(type)) {
      return false;
    }

    return ARRAY_TYPE.containsKey(type.getCode());
  }

  /**
   * Returns the static map itself, so a change made by a caller also changes what isArrayType
   * reports.
   */
  public static Map<String, DataTypeEnum> getArrayType() {
    return ARRAY_TYPE;
  }

  /**
   * 判断两个数据类型是否都是数字
   * 数字类型为：金额、整数、数值
   */
  public static boolean checkAndChangeIsNumType(DataTypeEnum dataType1, DataTypeEnum dataType2) {
    // A null on either side counts as not numeric. Example: INT with MONEY gives true, and INT
    // with TEXT gives false.
    boolean type1IsNum = (dataType1 == INT || dataType1 == NUM || dataType1 == MONEY);
    boolean type2IsNum = (dataType2 == INT || dataType2 == NUM || dataType2 == MONEY);
    return type1IsNum && type2IsNum;
  }

  /**
   * Returns null when no language's alias text matches, and the lookup is exact, so case and
   * spacing must match.
   */
  public static DataTypeEnum getByAlias(String alias) {
    return getAliasCacheMap().get(alias);
  }

  /**
   * Rebuilds the cache at most once every 10 minutes. Since LAST_UPDATE_TIME starts at 0, the
   * first call always rebuilds it. Entries are only added or overwritten, never removed; the
   * rebuild fills a copy that then replaces the shared map, so readers never see a partial update.
   */
  public static Map<String, DataTypeEnum> getAliasCacheMap() {
    long currentTimeMillis = System.currentTimeMillis();
    if (currentTimeMillis - LAST_UPDATE_TIME >= UPDATE_INTERVAL) {
      Map<String, DataTypeEnum> newMap = new HashMap<>(ALIAS_CACHE_MAP);
      for (DataTypeEnum dataTypeEnum : DataTypeEnum.values()) {
        HBPI18NParam alias = dataTypeEnum.alias;
        LocaleString localeString = alias.getLocaleString();
        // Every language value of a constant's alias becomes a key. If two constants share a text,
        // the one declared later wins, because the loop follows declaration order.
        localeString.values().forEach(lang -> {
          DataTypeEnum dte = newMap.put(lang, dataTypeEnum);
        });
      }
      ALIAS_CACHE_MAP = newMap;
      // The timestamp is set only after the new map is published, so the next rebuild is due ten
      // minutes after this one finished.
      LAST_UPDATE_TIME = System.currentTimeMillis();
    }
    return ALIAS_CACHE_MAP;
  }
}
