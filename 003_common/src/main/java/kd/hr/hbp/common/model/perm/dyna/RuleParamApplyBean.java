/*
 * Holds one rule parameter's id and name, plus optional scene, message publisher and auth action
 * strings, as a mutable bean with no validation. The two-argument constructor sets only id and
 * name and leaves the three strings null until their setters run; the five-argument constructor
 * sets every field at once, and the no-argument one leaves the id at 0.
 */
package kd.hr.hbp.common.model.perm.dyna;

public class RuleParamApplyBean {

  /**
   * 规则参数ID
   */
  private long ruleParamId;

  /**
   * 规则参数名称
   */
  private String ruleParamName;

  /**
   * 场景
   */
  private String scene;

  /**
   * Left null by the no-argument and two-argument constructors; only the five-argument constructor
   * or setMsgPublisher fills it.
   */
  private String msgPublisher;

  /**
   * Like msgPublisher, null unless the five-argument constructor or setAuthAction supplies it.
   */
  private String authAction;

  /**
   * 默认构造函数
   */
  public RuleParamApplyBean() {

  }

  /**
   * 构造函数 : 只初始化 规则参数ID, 规则参数名称
   *
   * @param ruleParamId
   * @param ruleParamName
   */
  public RuleParamApplyBean(long ruleParamId, String ruleParamName) {
    // scene, msgPublisher and authAction are not touched here, so they stay null.
    this.ruleParamId = ruleParamId;
    this.ruleParamName = ruleParamName;
  }

  /**
   * 构造函数 : 初始化所有成员参数
   *
   * @param ruleParamId
   * @param ruleParamName
   * @param scene
   * @param msgPublisher
   * @param authAction
   */
  public RuleParamApplyBean(long ruleParamId, String ruleParamName, String scene, String msgPublisher, String authAction) {
    this.ruleParamId = ruleParamId;
    this.ruleParamName = ruleParamName;
    this.scene = scene;
    this.msgPublisher = msgPublisher;
    this.authAction = authAction;
  }

  public long getRuleParamId() {
    return ruleParamId;
  }

  public void setRuleParamId(long ruleParamId) {
    this.ruleParamId = ruleParamId;
  }

  public String getRuleParamName() {
    return ruleParamName;
  }

  public void setRuleParamName(String ruleParamName) {
    this.ruleParamName = ruleParamName;
  }

  public String getScene() {
    return scene;
  }

  public void setScene(String scene) {
    this.scene = scene;
  }

  public String getMsgPublisher() {
    return msgPublisher;
  }

  public void setMsgPublisher(String msgPublisher) {
    this.msgPublisher = msgPublisher;
  }

  public String getAuthAction() {
    return authAction;
  }

  public void setAuthAction(String authAction) {
    this.authAction = authAction;
  }
}
