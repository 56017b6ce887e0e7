/*
 * Configures the non-time-sequence attach service for administrative organisation history.
 * getEntityNumber always returns the admin org master data entity, whatever history entity number
 * is passed in. The constructor marks the service as not the main part. The special ignore-key set
 * adds organisation descriptors, audit fields and hierarchy fields.
 */
package kd.hr.hbp.business.history.service;

import com.google.common.collect.Sets;

import java.util.Set;

/**
 * 行政组织非时序历史附属业务处理
 */
public class OrgBaseInfoNonTimeSeqAttachService extends CompositionNonTimeSeqAttachService {

  public OrgBaseInfoNonTimeSeqAttachService() {
    // Set explicitly so that this service never acts as the main part.
    this.isMainPart = false;
  }

  @Override
  protected String getEntityNumber(final String hisEntityNumber) {
    // The argument is ignored; every history entity maps to the same master data entity.
    return "haos_adminorgmasterdata";
  }

  @Override
  protected Set<String> getSpecialIgnoreKeySet() {
    // Keys added twice leave the set unchanged, so the result holds each listed key once.
    final Set<String> keySet = Sets.newHashSetWithExpectedSize(30);
    keySet.add("name"); // 行政组织名称
    keySet.add("simplename"); // 别名
    keySet.add("number"); // 行政组织编号
    keySet.add("adminorglayer"); // 组织层
    keySet.add("city"); // 所在城市
    keySet.add("businessaddress"); // 经营地址
    keySet.add("adminorgtype"); // 行政组织类型
    keySet.add("structnumber"); // 行政组织结构编码
    keySet.add("enable"); // 状态
    keySet.add("company"); // 所属公司
    keySet.add("index"); // 序号
    keySet.add("creator"); // 创建人
    keySet.add("createtime"); // 创建时间
    keySet.add("modifytime"); // 最后修改时间
    keySet.add("modifier"); // 最后修改人
    keySet.add("status"); // 数据状态
    keySet.add("disabler"); // 禁用人
    keySet.add("disabledate"); // 禁用时间
    keySet.add("issyspreset"); // 是否系统预置
    keySet.add("masterid"); // 行政组织主数据
    keySet.add("businessaddress"); // 经营地址
    keySet.add("vid"); // version id
    keySet.add("parent"); // 上级组织
    keySet.add("company"); // 所属公司
    keySet.add("description"); // 描述

    return keySet;
  }
}
