package kd.hr.hbp.business.domain.model.newhismodel.versioncompare;

import java.io.Serializable;

/**
 * 基于历史服务的数据版本比较的分录对象
 * No caller reads its contents yet.
 */
public class VCEntryVo implements Serializable {

	/**
	 * Keep unchanged so serialized copies stay readable after fields are added.
	 */
	private static final long serialVersionUID = 3406915387129852218L;
}
