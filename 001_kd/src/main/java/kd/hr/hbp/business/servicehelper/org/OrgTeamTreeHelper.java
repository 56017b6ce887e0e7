package kd.hr.hbp.business.servicehelper.org;

/**
 *
 * 行政组织团队树视图服务辅助类
 *
 */
public class OrgTeamTreeHelper {



}
