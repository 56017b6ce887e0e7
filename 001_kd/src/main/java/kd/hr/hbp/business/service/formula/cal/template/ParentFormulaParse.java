/*
 * Holds the inputs and outputs of one formula calculation: callers place field values in params
 * through setParams, formula code reads them with the typed getFieldValueAs methods and writes
 * results with addResultValue into resultMap, which the getResultValueAs methods read back. When a
 * value is missing, the typed getters return a default (an empty string, zero, false, null or an
 * empty array) instead of failing. The overloads that take a section key ignore it and fall
 * through to the plain versions. Log entries collect in resultLog by id, and throwLoopException
 * reports a run that passed loopLimit.
 */
package kd.hr.hbp.business.service.formula.cal.template;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.function.HRDefineFunction;

/**
 * 解析类
 */
public class ParentFormulaParse extends HRDefineFunction {

	
	private static final Log log = LogFactory.getLog(ParentFormulaParse.class);
	/**
	 * 原始传入的数据
	 */
	protected Map<String,Object> originalParams;
	
	/**
	 * 公式引用到的所有字段
	 */
	protected Map<String,Object> params = new HashMap<String, Object>(16);

	/**
	 * 结果map
	 */
	protected Map<String, Object> resultMap = Maps.newLinkedHashMapWithExpectedSize(16);

	/**
	 * 计算结束后，引擎将日志内容按序填入
	 */
	protected Map<String, FormulaLog> resultLog = Maps.newLinkedHashMapWithExpectedSize(16);

	/**
	 * 是否开启日志（默认不开启）
	 */
	private boolean openLog;

	/**
	 * 支持的最大循环次数，默认100
	 */
	private int loopLimit = 100;

	/**
	 * Empty here, so a subclass that does not override it computes nothing, and resultMap only
	 * fills through addResultValue calls.
	 */
	public void calculate() {
	}

	public Map<String, Object> getParams() {
		return params;
	}

	public void setParams(Map<String, Object> params) {
		// A null argument becomes an empty HashMap, so params is never null after this call.
		// originalParams is rebuilt as a read-only view of that same map, not a copy: later puts
		// into params show through it, and writes through it throw UnsupportedOperationException.
		// It stays null until setParams runs.
		if (null == params) {
			this.params = new HashMap<String, Object>();
		} else {
			this.params = params;
		}
		this.originalParams = Collections.unmodifiableMap(this.params);
	}

	public Map<String, Object> getResultMap() {
		return this.resultMap;
	}

	public void setResultMap(Map<String, Object> calResultMap) {
		// A null argument is replaced by a plain HashMap, which loses the insertion order the
		// default LinkedHashMap keeps. A non-null map is kept by reference, so addResultValue then
		// writes into the caller's map.
		if (null == calResultMap) {
			this.resultMap = new HashMap<String, Object>();
		} else {
			this.resultMap = calResultMap;
		}
	}

	public String getFieldValueAsString(String uniqueCode) {
		if (this.params == null) return "";
		Object obj = this.params.get(uniqueCode);
		return obj == null ? "" : String.valueOf(obj);
	}


	public Object getFieldValueAsObject(String uniqueCode) {
		if (this.params == null) return null;
		return this.params.get(uniqueCode);
	}

	public BigDecimal getFieldValueAsBigDecimal(String uniqueCode) {
		if (this.params == null) return BigDecimal.ZERO;
		Object obj = this.params.get(uniqueCode);
		// A non-null value is rendered with String.valueOf and parsed, so Integer 5 gives 5 and
		// the string "12.50" gives 12.50 with scale 2. A non-numeric string throws
		// NumberFormatException, and a missing key gives zero.
		return obj == null ? new BigDecimal(0) : new BigDecimal(String.valueOf(obj));
	}

	public Integer getFieldValueAsInteger(String uniqueCode) {
		if (this.params == null) {
			return 0;
		}
		Object obj = this.params.get(uniqueCode);
		// A BigDecimal is truncated toward zero, so 3.7 gives 3 and -3.7 gives -3. Any other value
		// goes through Integer.parseInt on its string form, so a Double 3.0 ("3.0") or a Long
		// beyond int range throws NumberFormatException.
		if (obj instanceof BigDecimal){
			BigDecimal objValue = (BigDecimal)obj;
			return objValue.intValue();
		}
		return obj == null ? 0 : Integer.parseInt(String.valueOf(obj));
	}

	public Boolean getFieldValueAsBoolean(String uniqueCode) {
		if (this.params == null) return Boolean.FALSE;
		Object obj = this.params.get(uniqueCode);
		if (obj == null) {
			return Boolean.FALSE;
		}
		// For a String, "1" is true and anything else goes to Boolean.parseBoolean, which accepts
		// "true" in any case and reads "0" or "yes" as false. A non-string goes through its string
		// form, so a Boolean keeps its value but an Integer 1 yields false.
		if (obj instanceof String) {
			if ("1".equals(String.valueOf(obj))) {
				return Boolean.TRUE;
			}
			return Boolean.parseBoolean(String.valueOf(obj));
		}
		return Boolean.valueOf(String.valueOf(obj));
	}

	public Date getFieldValueAsDate(String uniqueCode) {
		if (this.params == null) return null;
		Object obj = this.params.get(uniqueCode);
		if (obj == null) {
			return null;
		}
		// A Date is returned as is and a String is handed to the inherited parseDate. A value of
		// any other type, such as a Long, gives null.
		if (obj instanceof Date) {
			return (Date) obj;
		} else if (obj instanceof String) {
			return this.parseDate(String.valueOf(obj));
		}
		return null;
	}

	public DynamicObject getFieldValueAsDynamicObject(String uniqueCode) {
		if (this.params == null) return null;
		Object obj = this.params.get(uniqueCode);
		if (obj == null) {
			return null;
		}
		if (obj instanceof DynamicObject) {
			return (DynamicObject) obj;
		}
		return null;
	}

	public String getResultValueAsString(String uniqueCode) {
		if (this.resultMap == null) return "";
		Object obj = this.resultMap.get(uniqueCode);
		return obj == null ? "" : String.valueOf(obj);
	}

	public BigDecimal getResultValueAsBigDecimal(String uniqueCode) {
		if (this.resultMap == null) return BigDecimal.ZERO;
		Object obj = this.resultMap.get(uniqueCode);
		// This is the same parse as getFieldValueAsBigDecimal but on resultMap, so an Integer 7
		// stored by addResultValue comes back as BigDecimal 7.
		return obj == null ? BigDecimal.ZERO : new BigDecimal(String.valueOf(obj));
	}

	public Integer getResultValueAsInteger(String uniqueCode) {
		if (this.resultMap == null) {
			return 0;
		}
		Object obj = this.resultMap.get(uniqueCode);
		if (obj instanceof BigDecimal){
			BigDecimal objValue = (BigDecimal)obj;
			return objValue.intValue();
		}
		return obj == null ? 0 : Integer.parseInt(String.valueOf(obj));
	}

	public Boolean getResultValueAsBoolean(String uniqueCode) {
		if (this.resultMap == null) return Boolean.FALSE;
		Object obj = this.resultMap.get(uniqueCode);
		if (obj == null) {
			return Boolean.FALSE;
		}
		// This is stricter than getFieldValueAsBoolean: a String counts as true only when it is
		// exactly "1", so a stored "true" string reads as false here. A stored Boolean keeps its
		// value.
		if (obj instanceof String) {
			if ("1".equals(String.valueOf(obj))) {
				return Boolean.TRUE;
			}
			return Boolean.FALSE;
		}
		return Boolean.valueOf(String.valueOf(obj));
	}

	public Date getResultValueAsDate(String uniqueCode) {
		if (this.resultMap == null) return null;
		Object obj = this.resultMap.get(uniqueCode);
		if (obj == null) {
			return null;
		}
		// Unlike getFieldValueAsDate, strings are not parsed here, so only a stored Date is
		// returned.
		if (obj instanceof Date) {
			return (Date) obj;
		}
		return null;
	}

	public Object[] getFieldValueAsObjectArray(String uniqueCode) {
		if (this.params == null) return new Object[0];
		Object obj = this.params.get(uniqueCode);
		// The instanceof test matches any array of a reference type, so a String[] or BigDecimal[]
		// is also returned here. Primitive arrays such as int[], and non-array values, give an
		// empty array.
		return obj instanceof Object[] ? (Object[]) obj : new Object[0];
	}

	public String[] getFieldValueAsStringArray(String uniqueCode) {
		if (this.params == null) return new String[0];
		Object obj = this.params.get(uniqueCode);
		// Only a real String[] matches; an Object[] that holds strings gives an empty array.
		return obj instanceof String[] ? (String[]) obj : new String[0];
	}

	public BigDecimal[] getFieldValueAsBigDecimalArray(String uniqueCode) {
		if (this.params == null) return new BigDecimal[0];
		Object obj = this.params.get(uniqueCode);
		return obj instanceof BigDecimal[] ? (BigDecimal[]) obj : new BigDecimal[0];
	}

	public Boolean[] getFieldValueAsBooleanArray(String uniqueCode) {
		if (this.params == null) return new Boolean[0];
		Object obj = this.params.get(uniqueCode);
		return getBooleanArray(obj);
	}

	public Integer[] getFieldValueAsIntegerArray(String uniqueCode) {
		if (this.params == null) return new Integer[0];
		Object obj = this.params.get(uniqueCode);
		return getIntArray(obj);
	}

	public Date[] getFieldValueAsDateArray(String uniqueCode) {
		if (this.params == null) return new Date[0];
		Object obj = this.params.get(uniqueCode);
		return getDateArray(obj);
	}

	public void throwLoopException() {
		// This always throws and never returns normally. MessageFormat inserts loopLimit with the
		// locale's digit grouping, so a limit of 1000 may appear as 1,000.
		throw new KDBizException(
				MessageFormat.format(ResManager.loadKDString("循环次数超过{0}次请检查数据。", "ParentFormulaParse_4", "hrmp-hbp-business",
						new Object[0]), new Object[] { Integer.valueOf(this.loopLimit) }));
	}

	public Map<String, FormulaLog> getResultLog() {
		return resultLog;
	}

	public void setResultLog(Map<String, FormulaLog> resultLog) {
		this.resultLog = resultLog;
	}

	public void logResult(FormulaLog formulaLog) {
		// Entries are keyed by the log's id, so a second log with the same id replaces the first.
		// With the default LinkedHashMap, the replaced entry keeps its original position.
		this.resultLog.put(formulaLog.getId(), formulaLog);
	}

	public boolean isOpenLog() {
		return openLog;
	}

	public void setOpenLog(boolean openLog) {
		this.openLog = openLog;
	}

	public int getLoopLimit() {
		return loopLimit;
	}

	public void setLoopLimit(int loopLimit) {
		// No range check is made; within this class the value only feeds getLoopLimit and the
		// throwLoopException message.
		this.loopLimit = loopLimit;
	}

	/**
	 * Base versions of the section-aware reads and the result writes that FormulaParse overrides: here
	 * the section is ignored, reads go to params and writes to resultMap.
	 */
	public String getFieldValueAsString(String uniqueCode, String sectionKey, String calItemUniqueCode) {
		return getFieldValueAsString(uniqueCode);
	}

	public Object getFieldValueAsObject(String uniqueCode, String sectionKey, String calItemUniqueCode) {
		return getFieldValueAsObject(uniqueCode);
	}

	public BigDecimal getFieldValueAsBigDecimal(String uniqueCode, String sectionKey, String calItemUniqueCode) {
		return getFieldValueAsBigDecimal(uniqueCode);
	}

	public Integer getFieldValueAsInteger(String uniqueCode, String sectionKey, String calItemUniqueCode) {
		return getFieldValueAsInteger(uniqueCode);
	}

	public Boolean getFieldValueAsBoolean(String uniqueCode, String sectionKey, String calItemUniqueCode) {
		return getFieldValueAsBoolean(uniqueCode);
	}

	public Date getFieldValueAsDate(String uniqueCode, String sectionKey, String calItemUniqueCode) {
		return getFieldValueAsDate(uniqueCode);
	}

	public DynamicObject getFieldValueAsDynamicObject(String uniqueCode, String sectionKey, String calItemUniqueCode) {
		return getFieldValueAsDynamicObject(uniqueCode);
	}

	public Object[] getFieldValueAsObjectArray(String uniqueCode, String sectionKey, String calItemUniqueCode) {
		return getFieldValueAsObjectArray(uniqueCode);
	}

	public String[] getFieldValueAsStringArray(String uniqueCode, String sectionKey, String calItemUniqueCode) {
		return getFieldValueAsStringArray(uniqueCode);
	}

	public BigDecimal[] getFieldValueAsBigDecimalArray(String uniqueCode, String sectionKey, String calItemUniqueCode) {
		return getFieldValueAsBigDecimalArray(uniqueCode);
	}

	public Boolean[] getFieldValueAsBooleanArray(String uniqueCode, String sectionKey, String calItemUniqueCode) {
		return getFieldValueAsBooleanArray(uniqueCode);
	}

	public Integer[] getFieldValueAsIntegerArray(String uniqueCode, String sectionKey, String calItemUniqueCode) {
		return getFieldValueAsIntegerArray(uniqueCode);
	}

	public Date[] getFieldValueAsDateArray(String uniqueCode, String sectionKey, String calItemUniqueCode) {
		return getFieldValueAsDateArray(uniqueCode);
	}

	public DynamicObject getDynamicObjectByEntityNumberAndId(String entityNumber, Object id) {
		return new DynamicObject(EntityMetadataCache.getDataEntityType(entityNumber), id);
	}

	public void addResultValue(String uniqueCode, BigDecimal value, String sectionKey) {
		addResultValue(uniqueCode, value);
	}

	public void addResultValue(String uniqueCode, BigDecimal value) {
		// Every addResultValue overload ends in a put on resultMap. A later write to the same
		// uniqueCode replaces the earlier value whatever its type. A null value is stored, and the
		// result getters then read it back as their default.
		resultMap.put(uniqueCode, value);
	}

	public void addResultValue(String uniqueCode, Integer value, String sectionKey) {
		addResultValue(uniqueCode, value);
	}

	public void addResultValue(String uniqueCode, Integer value) {
		resultMap.put(uniqueCode, value);
	}

	public void addResultValue(String uniqueCode, Boolean value, String sectionKey) {
		addResultValue(uniqueCode, value);
	}

	public void addResultValue(String uniqueCode, Boolean value) {
		resultMap.put(uniqueCode, value);
	}

	public void addResultValue(String uniqueCode, Date value, String sectionKey) {
		addResultValue(uniqueCode, value);
	}

	public void addResultValue(String uniqueCode, Date value) {
		resultMap.put(uniqueCode, value);
	}

	public void addResultValue(String uniqueCode, String value, String sectionKey) {
		addResultValue(uniqueCode, value);
	}

	public void addResultValue(String uniqueCode, String value) {
		resultMap.put(uniqueCode, value);
	}

	public void addResultValue(String uniqueCode, DynamicObject value, String sectionKey) {
		addResultValue(uniqueCode, value);
	}

	public void addResultValue(String uniqueCode, DynamicObject value) {
		resultMap.put(uniqueCode, value);
	}

	public void addResultValue(String uniqueCode, Object value, String sectionKey) {
		addResultValue(uniqueCode, value);
	}

	public void addResultValue(String uniqueCode, Object value) {
		resultMap.put(uniqueCode, value);
	}
}
