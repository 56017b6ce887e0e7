/*
 * Maps a version-number rule to its generator: rule number "0" yields a new
 * DefaultVersionNumberGenService, and any other rule yields null.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel.hisversion;

import kd.hr.hbp.business.domain.service.newhismodel.IVersionNumberGenService;
import kd.hr.hbp.common.constants.newhismodel.EnumHisVersionNumRule;

public class VersionNumberGenFactory {

	public static IVersionNumberGenService getInstance(EnumHisVersionNumRule rule) {
		// Comparing from the literal means a null rule number falls through to null instead of
		// throwing.
		if ("0".equals(rule.getNumber())) {
			return new DefaultVersionNumberGenService();
		}

		// 版本号生成规则扩展
		return null;
	}
}
