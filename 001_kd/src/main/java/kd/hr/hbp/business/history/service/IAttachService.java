/*
 * Declares the batch history operations an attach service offers: adding, saving, updating,
 * effecting, discarding and deleting. Many of these come as pairs, one for BO data and one for
 * main-service data. Methods take either DynamicObject lists or lists of BO ids. Both deletion
 * methods also take the entity field used to match those ids.
 */
package kd.hr.hbp.business.history.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public interface IAttachService {

  void batchAddNewBoDataHis(List<DynamicObject> dyList);

  void batchAddNewDataHis(List<DynamicObject> dyList);

  /**
   * 批量作废BO数据
   */
  void batchDiscardBoDataHis(List<Long> boList);

  /**
   * 批量作废主服务数据
   */
  void batchDiscardDataHis(List<Long> boList);

  /** 批量生效BO数据 */
  void batchEffectBoDataHis(List<Long> boList);

  /** 批量生效主服务数据 */
  void batchEffectDataHis(List<Long> boList);

  /** 批量提交生效BO数据 */
  void batchSaveAndEffectBoDataHis(List<DynamicObject> dyList);

  /** 批量提交生效主服务数据 */
  void batchSaveAndEffectDataHis(List<DynamicObject> dyList);

  /** 批量物理删除BO数据 */
  void batchPhysicalDeletionDataHis(List<Long> boId, String entityField);

  /** 批量逻辑删除历史数据 */
  void batchLogicDeletionDataHis(List<Long> boId, String entityField);

  /** 批量修改并生效 */
  public void batchModifyAndEffectBoDatas(List<DynamicObject> dyList);

  /** 批量保存新BO */
  void batchSaveNewBoDataHis(List<DynamicObject> dyList);

  /**
   * 批量只更新BO
   */
  void batchUpdateNewBoDataHis(List<DynamicObject> dyList);

}
