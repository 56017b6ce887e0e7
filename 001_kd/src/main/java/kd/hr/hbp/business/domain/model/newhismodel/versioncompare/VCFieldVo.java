package kd.hr.hbp.business.domain.model.newhismodel.versioncompare;

import java.io.Serializable;

/**
 * 基于历史服务的数据版本比较的字段对象
 * No caller reads its contents yet.
 */
public class VCFieldVo implements Serializable {

	/**
	 * Keep unchanged so serialized copies stay readable after fields are added.
	 */
	private static final long serialVersionUID = -2817034518961627095L;
}
