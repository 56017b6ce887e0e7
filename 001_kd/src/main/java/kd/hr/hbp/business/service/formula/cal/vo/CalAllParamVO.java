/*
 * Carries the inputs of one calculation run from the entry point to the engine. These are the
 * trace id, the log and loop settings, and the main parameters. They also include per-employee and
 * per-section parameter maps keyed by paramId, section and proportion-rule maps, and the plan's
 * calculation items, accumulated sums, data grades, formulas and functions. Every collection field
 * except calParamMap starts as an empty map or list, and every collection setter swaps null for a
 * new empty one. Of the collection getters, only getCalParamMap can return null, and only before
 * setCalParamMap runs. Setters keep the caller's reference rather than copying it.
 */
package kd.hr.hbp.business.service.formula.cal.vo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 从入口进入的计算的所有参数信息.
 */
public class CalAllParamVO implements Serializable {
	/**
	 * Keeps the serialized form stable; changing it breaks deserializing data written earlier.
	 */
	private static final long serialVersionUID = 1153642589833253843L;
	/**
	 * 整次动作发起时，生成的 一个唯一的跟踪ID(追加在日志中)
	 */
	private String traceId;

	/*
	 * 框架内容-----------------------------------------------------
	 */
	/**
	 * 是否开启日志
	 */
	private boolean openLog;

	/**
	 * 配置的最大循环次数
	 */
	private int loopLimit = 100;

	/*
	 * 系统默认支持项----------------------------------------------------
	 */
	/**
	 * 计算主参数
	 */
	private Map<String, Object> calParamMap;
	/**
	 * 转换区间 记录最原始 单据上有哪些区间，
	 * Map(bizId,Map(itemId,List(sectionNum)))
	 */
	private Map<String, Map<String, List<String>>> paramIdToConvertSectionMap = new HashMap<>(16);

	/**
	 * 比例规则 单据上配置的原始比例规则
	 * Map(bizId,Map(itemId,Map(sectionNum,ProportionRuleVO))))
	 */
	private Map<String, Map<String, Map<String, ProportionRuleVO>>> itemSectionProportionRuleMap = new HashMap<>(16);

	/**
	 * 计算项主表id和明细关联关系
	 * <p>
	 * Map(计算项ID/计算参数ID,List(实例ID))
	 */
	private Map<String, List<String>> calParamIdRelationMap = new HashMap<>(16);
	/**
	 * 员工参数 Map(paramId, paramObj)
	 */
	private Map<String, Map<String, Object>> paramIdToParamMap = new HashMap<>(16);

	/**
	 * 明细处理区间的入参 Map(paramId,Map(sNo,paramObj))
	 */
	private Map<String, Map<String, Map<String, Object>>> paramIdToSectionParamMap = new HashMap<>(16);

	/**
	 * 主参与区间关联关系 Map(paramId,Map(itemId,List(sNO)))
	 */
	private Map<String, Map<String, List<String>>> itemSectionMap = new HashMap<>(16);

	/**
	 * 区间优先结果 Map(paramId, Map(sNo,Map(uniqueCode,value))
	 */
	private Map<String, Map<String, Map<String, Object>>> sectionPriorResultMap = new HashMap<>();

	/**
	 * 自定义数据集中的字段merge之后，放在这个里面 Map(uniqueCode,value)
	 */
	private Map<String, Object> customCalItemMap = new HashMap<>();

	/*
	 * 方案内容-----------------------------------------------------
	 */
	/**
	 * 计算项唯一标识 V.S 计算项对象(转换为map，公式执行器需要使用)
	 */
	private Map<String, CalItemVO> uniqueCodeCalItemMap = new HashMap<>(16);

	/**
	 * 累加和项参数，按paramId分组
	 */
	private Map<String, Map<String, AddSumVO>> paramIdAddSumMap = new HashMap<>(16);

	/**
	 * 数据粒度信息
	 */
	private Map<String, DataGradeVO> dataGradeVOMap = new HashMap<>(16);

	/**
	 * 公式信息
	 */
	private List<FormulaVO> formulaVOList = new ArrayList<>(16);

	/**
	 * 自定义javaScript函数信息
	 */
	private List<FunctionVO> functionVOList = new ArrayList<>(16);

	/**
	 * 比例项公式信息
	 */
	private List<FormulaVO> proportionFormulaVOList = new ArrayList<>(16);

	public String getTraceId() {
		return traceId;
	}

	public void setTraceId(String traceId) {
		this.traceId = traceId;
	}

	/*
	 * 公用参数
	 */
	public Map<String, Object> getCalParamMap() {
		// Unlike the other collections, this map has no initializer, so callers that read it
		// before setCalParamMap runs get null.
		return calParamMap;
	}

	public void setCalParamMap(Map<String, Object> calParamMap) {
		if (null == calParamMap) {
			this.calParamMap = new HashMap<>(16);
		} else {
			this.calParamMap = calParamMap;
		}
	}

	/**
	 * Replacing this map leaves paramIdToSectionParamMap, itemSectionMap and the other per-paramId
	 * maps untouched; each one is set on its own.
	 */
	public void setParamIdToParamMap(Map<String, Map<String, Object>> paramIdToParamMap) {
		if (null == paramIdToParamMap) {
			this.paramIdToParamMap = new HashMap<>(16);
		} else {
			this.paramIdToParamMap = paramIdToParamMap;
		}
	}

	public void setParamIdToSectionParamMap(Map<String, Map<String, Map<String, Object>>> paramIdToSectionParamMap) {
		if (null == paramIdToSectionParamMap) {
			this.paramIdToSectionParamMap = new HashMap<>(16);
		} else {
			this.paramIdToSectionParamMap = paramIdToSectionParamMap;
		}
	}

	/**
	 * The null guard covers only the outer map. Inner maps and lists are neither checked nor
	 * copied, so a bizId mapped to null still returns null from get.
	 */
	public void setParamIdToConvertSectionMap(Map<String, Map<String, List<String>>> paramIdToConvertSectionMap) {
		if (null == paramIdToConvertSectionMap) {
			this.paramIdToConvertSectionMap = new HashMap<>(16);
		} else {
			this.paramIdToConvertSectionMap = paramIdToConvertSectionMap;
		}
	}

	public void setCalParamIdRelationMap(Map<String, List<String>> calParamIdRelationMap) {
		if (null == calParamIdRelationMap) {
			this.calParamIdRelationMap = new HashMap<>(16);
		} else {
			this.calParamIdRelationMap = calParamIdRelationMap;
		}
	}

	public void setItemSectionProportionRuleMap(
            Map<String, Map<String, Map<String, ProportionRuleVO>>> itemSectionProportionRuleMap) {
		if (null == itemSectionProportionRuleMap) {
			this.itemSectionProportionRuleMap = new HashMap<>(16);
		} else {
			this.itemSectionProportionRuleMap = itemSectionProportionRuleMap;
		}
	}

	public void setItemSectionMap(Map<String, Map<String, List<String>>> itemSectionMap) {
		if (null == itemSectionMap) {
			this.itemSectionMap = new HashMap<>(16);
		} else {
			this.itemSectionMap = itemSectionMap;
		}
	}

	public void setSectionPriorResultMap(Map<String, Map<String, Map<String, Object>>> sectionPriorResultMap) {
		if (null == sectionPriorResultMap) {
			this.sectionPriorResultMap = new HashMap<>(16);
		} else {
			this.sectionPriorResultMap = sectionPriorResultMap;
		}
	}

	public void setCustomCalItemMap(Map<String, Object> customCalItemMap) {
		if (null == customCalItemMap) {
			this.customCalItemMap = new HashMap<>(16);
		} else {
			this.customCalItemMap = customCalItemMap;
		}
	}

	public void setUniqueCodeCalItemMap(Map<String, CalItemVO> uniqueCodeCalItemMap) {
		if (null == uniqueCodeCalItemMap) {
			this.uniqueCodeCalItemMap = new HashMap<>(16);
		} else {
			this.uniqueCodeCalItemMap = uniqueCodeCalItemMap;
		}
	}

	public Map<String, Map<String, List<String>>> getParamIdToConvertSectionMap() {
		return paramIdToConvertSectionMap;
	}

	public Map<String, Map<String, Map<String, ProportionRuleVO>>> getItemSectionProportionRuleMap() {
		return itemSectionProportionRuleMap;
	}

	public Map<String, List<String>> getCalParamIdRelationMap() {
		return calParamIdRelationMap;
	}

	/**
	 * Returns the live field, so puts made through the returned map change this object's state
	 * directly.
	 */
	public Map<String, Map<String, Object>> getParamIdToParamMap() {
		return paramIdToParamMap;
	}

	public Map<String, Map<String, Map<String, Object>>> getParamIdToSectionParamMap() {
		return paramIdToSectionParamMap;
	}

	public Map<String, Map<String, List<String>>> getItemSectionMap() {
		return itemSectionMap;
	}

	public Map<String, Map<String, Map<String, Object>>> getSectionPriorResultMap() {
		return sectionPriorResultMap;
	}

	public Map<String, Object> getCustomCalItemMap() {
		return customCalItemMap;
	}

	public Map<String, CalItemVO> getUniqueCodeCalItemMap() {
		return uniqueCodeCalItemMap;
	}

	public Map<String, Map<String, AddSumVO>> getParamIdAddSumMap() {
		return paramIdAddSumMap;
	}

	public void setParamIdAddSumMap(Map<String, Map<String, AddSumVO>> paramIdAddSumMap) {
		if (null == paramIdAddSumMap) {
			this.paramIdAddSumMap = new HashMap<>(16);
		} else {
			this.paramIdAddSumMap = paramIdAddSumMap;
		}
	}

	public List<FormulaVO> getFormulaVOList() {
		return formulaVOList;
	}

	public void setFormulaVOList(List<FormulaVO> formulaVOList) {
		if (null == formulaVOList) {
			this.formulaVOList = new ArrayList<>(16);
		} else {
			this.formulaVOList = formulaVOList;
		}
	}

	public List<FunctionVO> getFunctionVOList() {
		return functionVOList;
	}

	public void setFunctionVOList(List<FunctionVO> functionVOList) {
		if (null == functionVOList) {
			this.functionVOList = new ArrayList<>(16);
		} else {
			this.functionVOList = functionVOList;
		}
	}

	public List<FormulaVO> getProportionFormulaVOList() {
		return proportionFormulaVOList;
	}

	public void setProportionFormulaVOList(List<FormulaVO> proportionFormulaVOList) {
		if (null == proportionFormulaVOList) {
			this.proportionFormulaVOList = new ArrayList<>(16);
		} else {
			this.proportionFormulaVOList = proportionFormulaVOList;
		}
	}

	public Map<String, DataGradeVO> getDataGradeVOMap() {
		return dataGradeVOMap;
	}

	public void setDataGradeVOMap(Map<String, DataGradeVO> dataGradeVOMap) {
		if (null == dataGradeVOMap) {
			this.dataGradeVOMap = new HashMap<>(16);
		} else {
			this.dataGradeVOMap = dataGradeVOMap;
		}
	}

	/**
	 * Defaults to false because the field has no initializer.
	 */
	public boolean isOpenLog() {
		return openLog;
	}

	public void setOpenLog(boolean openLog) {
		this.openLog = openLog;
	}

	public int getLoopLimit() {
		return loopLimit;
	}

	/**
	 * No range check is made; the default of 100 matches the default of
	 * ParentFormulaParse.loopLimit.
	 */
	public void setLoopLimit(int loopLimit) {
		this.loopLimit = loopLimit;
	}

	@Override
	public String toString() {
		// Concatenates every map and list in full, so for a large run the string can be very long.
		// traceId and calParamMap print as null when unset.
		return "CalAllParamVO{" + "traceId='" + traceId + '\'' + ", openLog=" + openLog + ", loopLimit=" + loopLimit
				+ ", calParamMap=" + calParamMap + ", paramIdToConvertSectionMap=" + paramIdToConvertSectionMap
				+ ", itemSectionProportionRuleMap=" + itemSectionProportionRuleMap + ", calParamIdRelationMap="
				+ calParamIdRelationMap + ", paramIdToParamMap=" + paramIdToParamMap + ", paramIdToSectionParamMap="
				+ paramIdToSectionParamMap + ", itemSectionMap=" + itemSectionMap + ", sectionPriorResultMap="
				+ sectionPriorResultMap + ", customCalItemMap=" + customCalItemMap + ", uniqueCodeCalItemMap="
				+ uniqueCodeCalItemMap + ", paramIdAddSumMap=" + paramIdAddSumMap + ", dataGradeVOMap=" + dataGradeVOMap
				+ ", formulaVOList=" + formulaVOList + ", functionVOList=" + functionVOList
				+ ", proportionFormulaVOList=" + proportionFormulaVOList + '}';
	}
}
