/*
 * Holds the four values a registering party passes to look up later events: the event ID, the
 * event group number, and the entity and identity values tied to that group. Each field starts
 * null, and each getter returns what its setter last stored, with no checks or copying.
 */
package kd.hr.hbp.business.domain.model.newhismodel.event;

/**
 * 历史提供查询后续事件参数BO
 *
 * 需要注册方传入的参数
 */
public class HisSearchLaterEventParam {
  /**
   * 事件id
   */
  private Long eventId;

  /**
   * 事件组编号
   */
  private String eventGroupNumber;

  /**
   * 事件组下的实体
   */
  private String resisterEventGroupEntityNumber;

  /**
   * 身份标识
   */
  private String resisterEventGroupAppId;

  public Long getEventId() {
    return eventId;
  }

  public void setEventId(Long eventId) {
    this.eventId = eventId;
  }

  public String getEventGroupNumber() {
    return eventGroupNumber;
  }

  public void setEventGroupNumber(String eventGroupNumber) {
    this.eventGroupNumber = eventGroupNumber;
  }

  public String getResisterEventGroupEntityNumber() {
    return resisterEventGroupEntityNumber;
  }

  public void setResisterEventGroupEntityNumber(String resisterEventGroupEntityNumber) {
    this.resisterEventGroupEntityNumber = resisterEventGroupEntityNumber;
  }

  public String getResisterEventGroupAppId() {
    return resisterEventGroupAppId;
  }

  public void setResisterEventGroupAppId(String resisterEventGroupAppId) {
    this.resisterEventGroupAppId = resisterEventGroupAppId;
  }
}
