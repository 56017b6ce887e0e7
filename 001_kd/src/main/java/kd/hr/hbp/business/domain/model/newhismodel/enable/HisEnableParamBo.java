/*
 * Bundles the input for enabling or disabling a history BO. A new object defaults to disable with
 * atomic commit, so a caller who wants to enable must call setDisabled(false), and one who wants
 * partial commits must call setAtomicTrans(false). The effect date, attachment map and event ID
 * may stay null.
 */
package kd.hr.hbp.business.domain.model.newhismodel.enable;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.hr.hbp.business.domain.model.newhismodel.HisBaseBo;
import kd.hr.hbp.common.model.hismodel.HisAttachmentBo;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class HisEnableParamBo {

  /**
   * 历史BO，必传
   */
  private HisBaseBo hisBaseBo;

  /**
   * 生效日期,允许为null
   */
  private Date effectDate;

  /**
   * 启用/停用, true 停用 ｜ false 启用
   */
  private boolean isDisabled = true;

  /**
   * 需要保存的附件Bo
   * 允许为null
   */
  private Map<Long, List<HisAttachmentBo>> mapHisAttachmentBos;

  /**
   * 事务是否原子 是的话，整个处理作为一个事务提交   否的话，能处理多少，提交多少 ;默认为原子提交
   */
  private boolean atomicTrans = true;

  /**
   * 事件ID
   * 允许为null
   */
  private Long eventId;

  public HisBaseBo getHisBaseBo() {
    return hisBaseBo;
  }

  public void setHisBaseBo(HisBaseBo hisBaseBo) {
    this.hisBaseBo = hisBaseBo;
  }

  public Date getEffectDate() {
    return effectDate;
  }

  public void setEffectDate(Date effectDate) {
    this.effectDate = effectDate;
  }

  public boolean isDisabled() {
    return isDisabled;
  }

  /**
   * The boolean property is named disabled, so the field isDisabled is written through setDisabled
   * and read through isDisabled.
   */
  public void setDisabled(boolean disabled) {
    isDisabled = disabled;
  }

  /**
   * Attachment lists are keyed by a Long ID, and the map is returned as stored.
   */
  public Map<Long, List<HisAttachmentBo>> getMapHisAttachmentBos() {
    return mapHisAttachmentBos;
  }

  public void setMapHisAttachmentBos(Map<Long, List<HisAttachmentBo>> mapHisAttachmentBos) {
    this.mapHisAttachmentBos = mapHisAttachmentBos;
  }

  public boolean isAtomicTrans() {
    return atomicTrans;
  }

  public void setAtomicTrans(boolean atomicTrans) {
    this.atomicTrans = atomicTrans;
  }

  public Long getEventId() {
    return eventId;
  }

  public void setEventId(Long eventId) {
    this.eventId = eventId;
  }
}
