/*
 * Checks whether a history-versioned record may undergo a given operation while it still has
 * versions in an unfinished initialization state, returning a localized refusal message or null.
 * Callers obtain the shared instance through getInstance and call validInitNoComplete with the
 * entity number, business object id, entity type and operation code. The method first asks
 * HisCommonService whether the entity has an initialization status field. Only then does it fetch
 * the record's status codes from HisLineTimeDao. The operation code picks one of six message
 * families.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel;

import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.business.domain.repository.HisLineTimeDao;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;

import org.springframework.util.CollectionUtils;

/**
 * 版本数据初始化校验方法
 */
public class HisInitValidateService {

  /**
   * Volatile so that a thread reading a non-null value under double-checked locking sees a fully
   * constructed instance.
   */
  private static volatile HisInitValidateService service = null;

  public static HisInitValidateService getInstance() {
    if (service == null) {
      synchronized (HisInitValidateService.class) {
        // Re-checked inside the lock so that two threads that both saw null before locking create
        // only one instance.
        if (service == null) {
          service = new HisInitValidateService();
        }
      }
    }

    return service;
  }

  /**
   *  如果实体含初始化状态且实体id有值时，判断该数据下是否存在未验证的初始化数据或者初始化中的数据。
   */
  @ExcludeFromJacocoGeneratedReport
  public String validInitNoComplete(String entityNumber, Long boId, IDataEntityType dataEntityType, String operation) {
    // 是否含初始化状态
    boolean hasInitStatus = HisCommonService.getInstance().hasInitStatusFiled(dataEntityType, entityNumber);
    // Entities without an initialization status field are never blocked by this check.
    if (!hasInitStatus){
      return null;
    }

    // id为空
    if (boId == null || boId == 0){
      // An id of 0 is treated like null: with no id, there are no stored versions to inspect.
      return null;
    }


    // Judging by the messages below, code "0" marks a version whose initialization is in progress
    // and "1" a verified one.
    Set<String> setResult = HisLineTimeDao.getInstance().getNotInitStatus(entityNumber, boId);

    // 无未验证的初始化数据或者初始化中的数据
    if (CollectionUtils.isEmpty(setResult)){
      // Null always means "allowed". Callers show a non-null result as the refusal reason.
      return null;
    }

    // 变更
    if ("insertdata_his".equals(operation)){
      // Example: {"0"} gives the in-progress message and {"0","1"} the combined one. A single code
      // that is neither "0" nor "1" matches no branch here or below, so the method returns null.
      if (setResult.size() == 1){
        if (setResult.contains("0")){
          return ResManager.loadKDString("该数据存在“初始化状态”为“进行中”的版本，不允许变更。", "HisInitValidateService_1", "hrmp-hbp-business");
        }else if (setResult.contains("1")){
          return ResManager.loadKDString("该数据存在“初始化状态“已验证”的版本，不允许变更。", "HisInitValidateService_2", "hrmp-hbp-business");
        }
      }else if (setResult.size() == 2){
        return ResManager.loadKDString("该数据存在“初始化状态”为“进行中”、“已验证”的版本，不允许变更。", "HisInitValidateService_3", "hrmp-hbp-business");
      }
    }

    // 历史修订（修订）
    if ("revise".equals(operation)){
      if (setResult.size() == 1){
        if (setResult.contains("0")){
          return ResManager.loadKDString("该数据存在“初始化状态”为“进行中”的版本，不允许修订。", "HisInitValidateService_4", "hrmp-hbp-business");
        }else if (setResult.contains("1")){
          return ResManager.loadKDString("该数据存在“初始化状态“已验证”的版本，不允许修订。", "HisInitValidateService_5", "hrmp-hbp-business");
        }
      }else if (setResult.size() == 2){
        return ResManager.loadKDString("该数据存在“初始化状态”为“进行中”、“已验证”的版本，不允许修订。", "HisInitValidateService_6", "hrmp-hbp-business");
      }
    }

    // 历史复制
    if ("his_copy".equals(operation)){
      if (setResult.size() == 1){
        if (setResult.contains("0")){
          return ResManager.loadKDString("该数据存在“初始化状态”为“进行中”的版本，不允许复制。", "HisInitValidateService_7", "hrmp-hbp-business");
        }else if (setResult.contains("1")){
          return ResManager.loadKDString("该数据存在“初始化状态“已验证”的版本，不允许复制。", "HisInitValidateService_8", "hrmp-hbp-business");
        }
      }else if (setResult.size() == 2){
        return ResManager.loadKDString("该数据存在“初始化状态”为“进行中”、“已验证”的版本，不允许复制。", "HisInitValidateService_9", "hrmp-hbp-business");
      }
    }

    // 新增数据版本
    if ("newhisversion".equals(operation)){
      if (setResult.size() == 1){
        if (setResult.contains("0")){
          return ResManager.loadKDString("该数据存在“初始化状态”为“进行中”的版本，不允许新增数据版本。", "HisInitValidateService_10", "hrmp-hbp-business");
        }else if (setResult.contains("1")){
          return ResManager.loadKDString("该数据存在“初始化状态“已验证”的版本，不允许新增数据版本。", "HisInitValidateService_11", "hrmp-hbp-business");
        }
      }else if (setResult.size() == 2){
        return ResManager.loadKDString("该数据存在“初始化状态”为“进行中”、“已验证”的版本，不允许新增数据版本。", "HisInitValidateService_12", "hrmp-hbp-business");
      }
    }

    // 确认变更
    if ("confirmchange".equals(operation) || "confirmchangenoaudit".equals(operation)){
      if (setResult.size() == 1){
        if (setResult.contains("0")){
          return ResManager.loadKDString("该数据存在“初始化状态”为“进行中”的版本，不允许确认变更其暂存版本。", "HisInitValidateService_13", "hrmp-hbp-business");
        }else if (setResult.contains("1")){
          return ResManager.loadKDString("该数据存在“初始化状态“已验证”的版本，不允许确认变更其暂存版本。", "HisInitValidateService_14", "hrmp-hbp-business");
        }
      }else if (setResult.size() == 2){
        return ResManager.loadKDString("该数据存在“初始化状态”为“进行中”、“已验证”的版本，不允许确认变更其暂存版本。", "HisInitValidateService_15", "hrmp-hbp-business");
      }
    }

    // 保存
    if ("save".equals(operation)){

      if (setResult.size() == 1){
        if (setResult.contains("0")){
          return ResManager.loadKDString("该数据存在“初始化状态”为“进行中”的版本，不允许修改其暂存版本。", "HisInitValidateService_16", "hrmp-hbp-business");
        }else if (setResult.contains("1")){
          return ResManager.loadKDString("该数据存在“初始化状态“已验证”的版本，不允许修改其暂存版本。", "HisInitValidateService_17", "hrmp-hbp-business");
        }
      }else if (setResult.size() == 2){
        return ResManager.loadKDString("该数据存在“初始化状态”为“进行中”、“已验证”的版本，不允许修改其暂存版本。", "HisInitValidateService_18", "hrmp-hbp-business");
      }
    }

    // Reached for operations not listed above, and for result sets no branch matched, such as a
    // set of three codes.
    return null;

  }

}
