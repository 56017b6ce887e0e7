/*
 * Works out how saving or changing one history record's effective date range would reshape the
 * other stored versions of the same business object, and turns that into tip text for the user.
 * The public processVersion reads the record's boid, bsed and bsled, loads the old versions'
 * ranges through HisCommonEntityRepository, and compares the new range with each old one. Each old
 * version yields at most one HisVersionCalcResult: trimmed, split, or marked deleted. calcTipsVo
 * runs that calculation and drops a lone trivial trim. It then groups the results into add, update
 * and delete data keyed by version, and buildDesc writes the counts, a status label and the save
 * or change confirmation text. The class keeps no state apart from its lazily created singleton.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel.calc;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.business.domain.model.newhismodel.EffStartEndDateBo;
import kd.hr.hbp.business.domain.model.newhismodel.calc.HisVersionCalcResult;
import kd.hr.hbp.business.domain.model.newhismodel.calc.HisVersionCalcTipsData;
import kd.hr.hbp.business.domain.model.newhismodel.calc.HisVersionCalcTipsVo;
import kd.hr.hbp.business.domain.repository.HisCommonEntityRepository;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisEffDateCommonService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;

import org.apache.commons.collections.CollectionUtils;

/***
 * @desc 历史表、版本提示信息计算逻辑【包含了历史表计算逻辑、提示生成】
 *
 */
public class HisVersionCalcTipsService {

  /**
   * Shared instance; volatile so the double-checked lock in getInstance never hands out a partly
   * built object, and since the service has no other fields one instance serves all callers.
   */
  private static volatile HisVersionCalcTipsService hisVersionCalcTipsService = null;

  /**
   * The second null check inside the lock stops two threads that both passed the first check from
   * each building an instance.
   */
  public static HisVersionCalcTipsService getInstance() {
    if (hisVersionCalcTipsService == null){
      synchronized (HisVersionCalcTipsService.class) {
        if (hisVersionCalcTipsService == null) {
          hisVersionCalcTipsService = new HisVersionCalcTipsService();
        }
      }
    }
    return hisVersionCalcTipsService;
  }

  /***
   * 得出每一个修改项的版本生失效日期变更情况
   * 其中老版本-》 HisVersionCalcResult.getOldEffStartEndDateBo
   * 第一条版本-》HisVersionCalcResult.getFirstEffStartEndDateBo
   * 第二条版本-》HisVersionCalcResult.getSecondEffStartEndDateBo
   */
  public List<HisVersionCalcResult> processVersion(DynamicObject dynamicObject) {
    // Null input yields null rather than an empty list; calcTipsVo treats both the same, as no
    // affected versions.
    if (dynamicObject == null) {
      return null;
    }
    // 实体名称
    String entityNumber = dynamicObject.getDynamicObjectType().getName();
    // The helper is bound to the record's own entity type name, so the repository queries versions
    // of that same entity.
    HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);

    Long boId = dynamicObject.getLong("boid");
    // 历史老版本数据，结构是<版本号, 生效、失效时间实体对象>
    Map<String, EffStartEndDateBo> mapOldVersionEffDate = HisCommonEntityRepository
        .queryOldEffVersionEffDateByBoId(serviceHelper, boId);
    // 新版本的生失效日期
    EffStartEndDateBo newEffStartEndDateBo = new EffStartEndDateBo();
    Date effStartDate = dynamicObject.getDate("bsed");
    // Without a start date no comparison is possible, so no result is returned.
    if (effStartDate == null) {
      return null;
    }
    newEffStartEndDateBo.setEffectStartDate(effStartDate);
    Date effEndDate = dynamicObject.getDate("bsled");
    // A missing end date is treated as open-ended, using the far-future date from getDate2999, so
    // the comparisons below never see a null end.
    if (effEndDate == null) {
      effEndDate = HisEffDateCommonService.getInstance().getDate2999(null);
    }
    // An inverted range, for example start day 20 and end day 10, is rejected with null; equal
    // start and end passes as a one-day range.
    if (effEndDate.getTime() < effStartDate.getTime()) {
      return null;
    }
    newEffStartEndDateBo.setEffectEndDate(effEndDate);

    // 结果集合，所有的版本，即增/改/删都会放到该集合中
    List<HisVersionCalcResult> hisVersionCalcResultList = new ArrayList<>(8);
    // 处理版本，结果会放到hisVersionCalcResultList
    processVersion(hisVersionCalcResultList, newEffStartEndDateBo, mapOldVersionEffDate);
    // Empty when no old version overlaps the new range.
    return hisVersionCalcResultList;
  }

  /***
   * 生成版本影响提示数据
   * @param dynamicObject
   * @param isSave 是否为保存操作
   * @return
   */
  public HisVersionCalcTipsVo calcTipsVo(DynamicObject dynamicObject, boolean isSave) {
    // Returns null when nothing is affected; otherwise the tips object carries up to three groups
    // (add, update, delete), a version-to-id map and the texts written by buildDesc.
    HisVersionCalcTipsVo hisVersionCalcTipsVo;
    // 计算版本增量
    List<HisVersionCalcResult> hisVersionCalcResultList = processVersion(dynamicObject);
    // 若只有一个版本会存在更新，需要将该版本去除掉
    removeUpdateOneVersion(hisVersionCalcResultList);

    // 没有任何版本被影响
    if (CollectionUtils.isEmpty(hisVersionCalcResultList)) {
      // Reached when processVersion returned null, found no overlapping version, or
      // removeUpdateOneVersion dropped the only result.
      return null;
    }
    hisVersionCalcTipsVo = new HisVersionCalcTipsVo();
    HisVersionCalcTipsData addData = null;
    HisVersionCalcTipsData updateData = null;
    HisVersionCalcTipsData deleteData = null;
    // Versions in the list are unique, because each old version's key yields at most one result,
    // so no entry here is overwritten.
    Map<String, String> idVersionMap = new HashMap<>(hisVersionCalcResultList.size());
    String deleteDescription = ResManager.loadKDString("置为已删除状态", "HisVersionCalcTipsService_1",
        "hrmp-hbp-business");

    // 按照增删改进行分组
    // 删除
    Map mapDelete = null;
    // 新增
    Map mapAdd = null;
    // 修改
    Map mapUpdate = null;
    StringBuilder sbVersions = new StringBuilder();
    // One pass fills the three groups, the joined version list and the id map; a deleted result
    // goes only to the delete group, while a split result lands in both the add and the update
    // group.
    for (int i = 0; i < hisVersionCalcResultList.size(); i++) {
      HisVersionCalcResult hisVersionCalcResult = hisVersionCalcResultList.get(i);
      String newDataStatus = hisVersionCalcResult.getNewDataStatus();
      String version = hisVersionCalcResult.getVersion();
      Long id = hisVersionCalcResult.getId();
      // 若被影响的版本的新状态为已删除，则只需要收集删除数据即可
      if (EnumHisDataVersionStatus.DELETED.getStatus().equals(newDataStatus)) {
        if (mapDelete == null) {
          mapDelete = new HashMap<>(16);
        }
        // Every deleted version gets the same fixed text, so only the number of keys matters when
        // buildDesc counts them.
        mapDelete.put(version, deleteDescription);
        if (deleteData == null) {
          deleteData = new HisVersionCalcTipsData();
        }
        deleteData.setData(mapDelete);
        // The delete data object is created once and attached on first use; later iterations put
        // into mapDelete and pass it again.
        if (hisVersionCalcTipsVo.getDeleteData() == null) {
          hisVersionCalcTipsVo.setDeleteData(deleteData);
        }
      } else {
        // 需要新增版本
        if (hisVersionCalcResult.getSecondEffStartEndDateBo() != null) {
          // A second range exists only for a split from processAfterVersion, where the old version
          // is cut in two around the new range; the part after the new range is described as a new
          // version holding the same data as the old one.
          if (mapAdd == null) {
            mapAdd = new HashMap<>(1);
          }
          // The text names the source version and then the second range from buildAddDesc, shaped
          // like 【start~end】.
          StringBuilder addDesc = new StringBuilder(
              String.format(ResManager.loadKDString("数据与%1$s相同，%2$s",
                  "HisVersionCalcTipsService_16", "hrmp-hbp-business"), version, buildAddDesc(hisVersionCalcResult)));
          mapAdd.put(version, addDesc.toString());
          if (addData == null) {
            addData = new HisVersionCalcTipsData();
          }
          addData.setData(mapAdd);
          hisVersionCalcTipsVo.setAddData(addData);
        }
        // 需要更新
        if (hisVersionCalcResult.getFirstEffStartEndDateBo() != null
            && hisVersionCalcResult.getOldEffStartEndDateBo() != null) {
          // Trims before or after the new range and the shortened remainder in the equal-start
          // case all set a first range, so each appears here with old and new range text.
          if (mapUpdate == null) {
            mapUpdate = new HashMap<>(1);
          }
          mapUpdate.put(version, buildUpdateDesc(hisVersionCalcResult));
          if (updateData == null) {
            updateData = new HisVersionCalcTipsData();
          }
          updateData.setData(mapUpdate);
          hisVersionCalcTipsVo.setUpdateData(updateData);
        }
      }
      // Every affected version, deleted ones included, goes into the special description in result
      // order, which follows the iteration order of the map returned by the repository.
      sbVersions.append(version);
      // No separator after the last entry, so three versions V1, V2, V3 give V1、V2、V3.
      if (i != hisVersionCalcResultList.size() - 1) {
        sbVersions.append("、");
      }
      idVersionMap.put(version, String.valueOf(id));
    }
    hisVersionCalcTipsVo.setIdVersionMap(idVersionMap);
    // 是否为要新增的数据，新增为true，编辑为false
    boolean isNewData = true;
    // A primary key that is null or 0 marks a record not yet stored, which selects the new-record
    // wording in buildDesc.
    if (dynamicObject.getPkValue() != null && (Long) (dynamicObject.getPkValue()) != 0) {
      isNewData = false;
    }
    // 失效日期
    Date endDate = dynamicObject.getDate("bsled");
    // Same open-end default as in processVersion, so the status is computed over the same range
    // the versions were compared with.
    if (endDate == null) {
      endDate = HisEffDateCommonService.getInstance().getDate2999(null);
    }
    // 数据版本状态
    String dataStatus = HisEffDateCommonService.getInstance()
        .calcDataStatus(dynamicObject.getDate("bsed"), endDate);
    // 数据版本状态展示
    String dataStatusValue;
    // bsed is known to be non-null here, because processVersion only returns a non-empty list
    // after that check; any status other than to-be-effective or invalided falls to the in-effect
    // label.
    if (EnumHisDataVersionStatus.TO_BE_EFFECT.getStatus().equals(dataStatus)) {
      dataStatusValue = ResManager.loadKDString("待生效", "HisVersionCalcTipsService_2", "hrmp-hbp-business");
    } else if (EnumHisDataVersionStatus.INVALIDED.getStatus().equals(dataStatus)) {
      dataStatusValue = ResManager.loadKDString("已失效", "HisVersionCalcTipsService_3", "hrmp-hbp-business");
    } else {
      dataStatusValue = ResManager.loadKDString("生效中", "HisVersionCalcTipsService_4", "hrmp-hbp-business");
    }
    // 生成描述
    buildDesc(hisVersionCalcTipsVo, isSave, dataStatusValue, sbVersions.toString(), isNewData);
    return hisVersionCalcTipsVo;
  }

  /**
   * 当只有一个版本被更新（无新增版本），且该老版本的失效日期为2999时，从结果中去除该版本
   *
   * @param hisVersionCalcResultList
   */
  private void removeUpdateOneVersion(List<HisVersionCalcResult> hisVersionCalcResultList) {
    // Changes the list in place; it runs before the empty check in calcTipsVo, so removing the
    // only entry makes calcTipsVo return null.
    if (hisVersionCalcResultList == null) {
      return;
    }
    // 若修改版本数不为1，那么不考虑
    if (hisVersionCalcResultList.size() != 1) {
      return;
    }
    HisVersionCalcResult hisVersionCalcResult = hisVersionCalcResultList.get(0);
    // 生成状态为删除，不考虑
    if (EnumHisDataVersionStatus.DELETED.getStatus().equals(hisVersionCalcResult.getNewDataStatus())) {
      return;
    }
    // 更新版本无，不考虑
    if (hisVersionCalcResult.getFirstEffStartEndDateBo() == null
        || hisVersionCalcResult.getOldEffStartEndDateBo() == null) {
      return;
    }
    // 新增的版本不空，不考虑
    if (hisVersionCalcResult.getSecondEffStartEndDateBo() != null) {
      return;
    }
    // 老版本数据的失效日期
    Date endDate = hisVersionCalcResult.getOldEffStartEndDateBo().getEffectEndDate();
    if (endDate == null) {
      return;
    }
    // 老版本数据的失效日期为2999，那么从结果中去除该版本
    if (endDate.getTime() == HisEffDateCommonService.getInstance().getDate2999(null).getTime()) {
      hisVersionCalcResultList.remove(0);
    }
  }

  /**
   * Formats only the second range; calcTipsVo calls this only for results not marked deleted, so
   * the null branch is not reached from there.
   */
  private String buildAddDesc(HisVersionCalcResult hisVersionCalcResult) {
    if (EnumHisDataVersionStatus.DELETED.getStatus().equals(hisVersionCalcResult.getNewDataStatus())) {
      return null;
    }
    return String.format(ResManager.loadKDString("生/失效日期%s", "HisVersionCalcTipsService_5", "hrmp-hbp-business"),
        buildDateDesc(hisVersionCalcResult.getSecondEffStartEndDateBo()));
  }

  /**
   * Formats old range to first range, e.g. 【day 10~day 30】 to 【day 21~day 30】 for a version whose
   * start is pushed back by processBeforeVersion.
   */
  private String buildUpdateDesc(HisVersionCalcResult hisVersionCalcResult) {
    if (EnumHisDataVersionStatus.DELETED.getStatus().equals(hisVersionCalcResult.getNewDataStatus())) {
      return null;
    }
    return String.format(ResManager.loadKDString("生/失效日期%1$s修改为%2$s", "HisVersionCalcTipsService_6", "hrmp-hbp-business"),
        buildDateDesc(hisVersionCalcResult.getOldEffStartEndDateBo()), buildDateDesc(hisVersionCalcResult.getFirstEffStartEndDateBo()));
  }

  /***
   * 【yyyy-MM-dd~yyyy-MM-dd】
   * @param endDateBo
   * @return
   */
  private String buildDateDesc(EffStartEndDateBo endDateBo) {
    // Null when the range or either of its dates is missing.
    if (endDateBo == null) {
      return null;
    }
    // 生效日期
    Date startDate = endDateBo.getEffectStartDate();
    // 失效日期
    Date endDate = endDateBo.getEffectEndDate();
    if (startDate != null && endDate != null) {
      // A new formatter on each call, since SimpleDateFormat is not thread-safe and the singleton
      // is shared by all callers.
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
      StringBuilder description = new StringBuilder();
      description.append("【").append(sdf.format(startDate)).append("~").append(sdf.format(endDate)).append("】");
      return description.toString();
    }
    return null;
  }

  /**
   * 构建数据版本影响描述
   * 1、 新增x个数据版本
   * 2、 x个版本的生/失效日期发生变更
   * 3、 x个数据版本被置为“已删除”状态（“已删除”状态数据仅能用于数据过滤，不允许发生业务）
   * 4、 特别说明：此x数据版本的生/失效区间与原有y数据版本的生/失效区间重叠，当“暂存”数据版本生效时，数据版本将会发生以下变化：
   * 5、 确认继续保存吗？
   * 或者
   * 4、 特别说明：此x数据版本的生/失效区间与原有y数据版本的生/失效区间重叠，数据版本将会发生以下变化：
   * 5、 确认继续变更吗？
   *
   * @param hisVersionCalcTipsVo 历史数据变动实体对象
   * @param isSave 是否为保存操作
   * @param dataStatus 数据版本状态【待生效、生效中、已失效】
   * @param versions 特别说明中需要变更的版本
   * @param isNewData 是否为新增的数据，新增为true，编辑为false
   */
  private void buildDesc(HisVersionCalcTipsVo hisVersionCalcTipsVo, boolean isSave, String dataStatus, String versions, boolean isNewData) {
    // Reads back the three groups set by calcTipsVo; a group that is null or has an empty map gets
    // no description.
    HisVersionCalcTipsData addData = hisVersionCalcTipsVo.getAddData();
    HisVersionCalcTipsData updateData = hisVersionCalcTipsVo.getUpdateData();
    HisVersionCalcTipsData deleteData = hisVersionCalcTipsVo.getDeleteData();
    // 类似于1、 新增x个数据版本
    if (addData != null) {
      Map<String, String> mapAdd = addData.getData();
      // Counts are map sizes, that is the number of distinct versions in each group.
      if (mapAdd != null && mapAdd.size() > 0) {
        // 1、 新增x个数据版本
        addData.setDescription(String.format(ResManager.loadKDString("新增%s个数据版本",
            "HisVersionCalcTipsService_7", "hrmp-hbp-business"), mapAdd.size()));
      }
    }
    // 类似于2、 x个版本的生/失效日期发生变更
    if (updateData != null) {
      Map<String, String> mapUpdate = updateData.getData();
      if (mapUpdate != null && mapUpdate.size() > 0) {
        updateData.setDescription(String.format(ResManager.loadKDString("%s个版本的生/失效日期发生变更",
            "HisVersionCalcTipsService_8", "hrmp-hbp-business"),
            String.valueOf(mapUpdate.size())));
      }
    }
    // 类似于3、 x个数据版本被置为“已删除”状态（“已删除”状态数据仅能用于数据过滤，不允许发生业务）
    if (deleteData != null) {
      Map<String, String> mapDelete = deleteData.getData();
      if (mapDelete != null && mapDelete.size() > 0) {
        deleteData.setDescription(String.format(ResManager.loadKDString("%s个数据版本被置为“已删除”状态（“已删除”状态数据仅能用于数据过滤，不允许发生业务）",
            "HisVersionCalcTipsService_9", "hrmp-hbp-business"),
            String.valueOf(mapDelete.size())));
      }
    }
    // Save wording speaks of a staged version that changes others only once it takes effect;
    // change wording uses the computed status label instead.
    if (isSave) {
      // 保存逻辑
      if (isNewData) {
        hisVersionCalcTipsVo
            .setDescription(ResManager.loadKDString("将新增一个“暂存”状态数据版本。",
                "HisVersionCalcTipsService_10", "hrmp-hbp-business"));
      }
      // Set for new and existing records alike, while the main description above is set only for a
      // new one; versions is the 、-joined list from calcTipsVo.
      hisVersionCalcTipsVo.setSpecialDescription(
          String.format(ResManager.loadKDString(
              "特别说明：此“暂存”数据版本的生/失效区间与原有%s数据版本的生/失效区间重叠，当“暂存”数据版本生效时，数据版本将会发生以下变化：",
              "HisVersionCalcTipsService_11", "hrmp-hbp-business"),
              versions));
      hisVersionCalcTipsVo.setCommitDescription(ResManager.loadKDString("确认继续保存吗？",
          "HisVersionCalcTipsService_12", "hrmp-hbp-business"));
    } else {
      // 变更逻辑
      if (isNewData) {
        hisVersionCalcTipsVo.setDescription(
            String.format(ResManager.loadKDString("确认变更后，将新增一个“%s”状态数据版本。",
                "HisVersionCalcTipsService_13", "hrmp-hbp-business"),
                dataStatus));
      } else {
        // An existing record is described as the staged version moving to the computed status
        // rather than as a new version.
        hisVersionCalcTipsVo.setDescription(
            String.format(ResManager.loadKDString("确认变更后，将此“暂存”数据版本置为“%s”状态。",
                "HisVersionCalcTipsService_17", "hrmp-hbp-business"), dataStatus));
      }
      hisVersionCalcTipsVo.setSpecialDescription(String.format(ResManager
          .loadKDString("特别说明：此“%1$s”数据版本的生/失效区间与原有%2$s数据版本的生/失效区间重叠，数据版本将会发生以下变化：",
              "HisVersionCalcTipsService_14", "hrmp-hbp-business"),
          dataStatus, versions));
      hisVersionCalcTipsVo.setCommitDescription(ResManager.loadKDString("确认继续变更吗？",
          "HisVersionCalcTipsService_15", "hrmp-hbp-business"));
    }
  }

  /***
   * 遍历老版本，按新版本生效日期在老版本生效日期之前、之后或相等分别计算受影响的版本
   *
   * @param hisVersionCalcResultList 结果集合
   * @param newEffStartEndDateBo 修改后的生失效日期
   * @param mapOldVersionEffDate 老版本的生失效日期，key为版本号
   */
  private void processVersion(List<HisVersionCalcResult> hisVersionCalcResultList,
                              EffStartEndDateBo newEffStartEndDateBo, Map<String, EffStartEndDateBo> mapOldVersionEffDate) {
    // Each old version is classified only by how its start compares with the new start; the helper
    // then decides from the end dates whether they overlap at all. Old start and end dates must be
    // non-null, because getTime is called on them.
    for (Map.Entry<String, EffStartEndDateBo> entry : mapOldVersionEffDate.entrySet()) {
      // 需要修改的版本
      String version = entry.getKey();
      EffStartEndDateBo oldEffStartEndDateBo = entry.getValue();
      // 新的版本生效日期
      Date effStartDate = newEffStartEndDateBo.getEffectStartDate();
      // 老版本的生效日期
      Date oldEffStartDate = oldEffStartEndDateBo.getEffectStartDate();
      // Compared in milliseconds, so two dates on the same day with different times of day fall
      // into different branches.
      if (effStartDate.getTime() < oldEffStartDate.getTime()) {
        // 生效日期小于老版本生效日期
        processBeforeVersion(hisVersionCalcResultList, version, newEffStartEndDateBo, oldEffStartEndDateBo);
      } else if (effStartDate.getTime() > oldEffStartDate.getTime()) {
        // 生效日期大于老版本生效日期
        processAfterVersion(hisVersionCalcResultList, version, newEffStartEndDateBo, oldEffStartEndDateBo);
      } else {
        // 生效日期等于老版本生效日期
        processEqualsVersion(hisVersionCalcResultList, version, newEffStartEndDateBo, oldEffStartEndDateBo);
      }
    }
  }

  private void processBeforeVersion(List<HisVersionCalcResult> hisVersionCalcResultList, String version,
                                    EffStartEndDateBo newEffStartEndDateBo, EffStartEndDateBo oldEffStartEndDateBo) {
    // Three cases by new end: before the old start, there is no overlap and nothing is added;
    // inside the old range, the old version keeps its end but starts the day after the new end; at
    // or past the old end, the old version is covered and marked deleted. The two ifs exclude each
    // other, so at most one result is added.
    EffStartEndDateBo firstEffStartEndDateBo;
    // 新的版本失效日期
    Date effEndDate = newEffStartEndDateBo.getEffectEndDate();
    // 老版本的生效日期
    Date oldEffStartDate = oldEffStartEndDateBo.getEffectStartDate();
    // 老版本的失效日期
    Date oldEffEndDate = oldEffStartEndDateBo.getEffectEndDate();
    // 影响的版本Id
    Long id = oldEffStartEndDateBo.getId();
    // 新版本失效日期落在老版本区间内，老版本生效日期后移
    if (effEndDate.getTime() >= oldEffStartDate.getTime() && effEndDate.getTime() < oldEffEndDate.getTime()) {
      // Example: old day 10 to day 30, new day 5 to day 20; the first range becomes day 21 to day
      // 30, and newDataStatus stays unset.
      HisVersionCalcResult hisVersionCalcResult = buildHisVersionCalcResult(id, oldEffStartDate, oldEffEndDate, version);
      hisVersionCalcResultList.add(hisVersionCalcResult);
      // Calendar.add carries over month and year, so a new end on the last day of a month moves
      // the old start to the first day of the next month.
      Calendar calendar = Calendar.getInstance();
      calendar.setTime(effEndDate);
      // 新版本失效日期的后一天
      calendar.add(Calendar.DAY_OF_MONTH, 1);
      Date newDate = calendar.getTime();
      // 第一条记录
      firstEffStartEndDateBo = new EffStartEndDateBo();
      firstEffStartEndDateBo.setEffectStartDate(newDate);
      firstEffStartEndDateBo.setEffectEndDate(oldEffEndDate);
      hisVersionCalcResult.setFirstEffStartEndDateBo(firstEffStartEndDateBo);
    }
    if (effEndDate.getTime() >= oldEffEndDate.getTime()) {
      // 新版本完全覆盖老版本，老版本置为已删除
      HisVersionCalcResult hisVersionCalcResult = buildHisVersionCalcResult(id, oldEffStartDate, oldEffEndDate, version);
      hisVersionCalcResultList.add(hisVersionCalcResult);
      // Deleted results carry no first or second range, so calcTipsVo lists them only in the
      // delete group.
      hisVersionCalcResult.setNewDataStatus(EnumHisDataVersionStatus.DELETED.getStatus());
    }
  }

  private void processAfterVersion(List<HisVersionCalcResult> hisVersionCalcResultList, String version,
                                   EffStartEndDateBo newEffStartEndDateBo, EffStartEndDateBo oldEffStartEndDateBo) {
    // If the new start is past the old end there is no overlap and nothing is added. Otherwise the
    // old version is cut to end the day before the new start, and when the new end falls before
    // the old end the part after the new end becomes a second range. The two ifs exclude each
    // other by the end comparison.
    EffStartEndDateBo firstEffStartEndDateBo;
    // 新的版本生效日期
    Date effStartDate = newEffStartEndDateBo.getEffectStartDate();
    // 新的版本失效日期
    Date effEndDate = newEffStartEndDateBo.getEffectEndDate();
    // 老版本的生效日期
    Date oldEffStartDate = oldEffStartEndDateBo.getEffectStartDate();
    // 老版本的失效日期
    Date oldEffEndDate = oldEffStartEndDateBo.getEffectEndDate();
    // 影响的版本Id
    Long id = oldEffStartEndDateBo.getId();
    // 新版本生效日期落在老版本区间内，且失效日期不早于老版本失效日期，老版本失效日期前移
    if (effStartDate.getTime() <= oldEffEndDate.getTime() && effEndDate.getTime() >= oldEffEndDate.getTime()) {
      // Example: old day 1 to day 30, new day 10 to day 40; the first range becomes day 1 to day
      // 9, and newDataStatus stays unset.
      HisVersionCalcResult hisVersionCalcResult = buildHisVersionCalcResult(id, oldEffStartDate, oldEffEndDate, version);
      hisVersionCalcResultList.add(hisVersionCalcResult);
      Calendar calendar = Calendar.getInstance();
      calendar.setTime(effStartDate);
      // 新版本生效日期的前一天
      calendar.add(Calendar.DAY_OF_MONTH, -1);
      // 第一条记录
      firstEffStartEndDateBo = new EffStartEndDateBo();
      firstEffStartEndDateBo.setEffectStartDate(oldEffStartDate);
      firstEffStartEndDateBo.setEffectEndDate(calendar.getTime());
      hisVersionCalcResult.setFirstEffStartEndDateBo(firstEffStartEndDateBo);
    }
    // 新的日期在老版本生失效的中间，那么会存在两条新的记录
    if (effEndDate.getTime() < oldEffEndDate.getTime()) {
      // 老版本被拆分为新版本前后两段
      HisVersionCalcResult hisVersionCalcResult = buildHisVersionCalcResult(id, oldEffStartDate, oldEffEndDate, version);
      // Example: old day 1 to day 30, new day 10 to day 20; first range day 1 to day 9, second
      // range day 21 to day 30. The new end is never before the new start, so this branch also
      // means the new start lies inside the old range.
      hisVersionCalcResultList.add(hisVersionCalcResult);
      Calendar calendar = Calendar.getInstance();
      calendar.setTime(effStartDate);
      // 新版本生效日期的前一天
      calendar.add(Calendar.DAY_OF_MONTH, -1);
      // 第一条记录
      firstEffStartEndDateBo = new EffStartEndDateBo();
      firstEffStartEndDateBo.setEffectStartDate(oldEffStartDate);
      firstEffStartEndDateBo.setEffectEndDate(calendar.getTime());
      hisVersionCalcResult.setFirstEffStartEndDateBo(firstEffStartEndDateBo);
      // 计算拆分后的数据状态
      String newDataStatus = HisEffDateCommonService.getInstance()
          .calcDataStatus(oldEffStartDate, calendar.getTime());
      // 原数据差异数据开始
      calendar.setTime(effEndDate);
      // 新版本失效日期的后一天
      calendar.add(Calendar.DAY_OF_MONTH, 1);
      // 第二条记录即生成的差异数据
      EffStartEndDateBo secondEffStartEndDateBo = new EffStartEndDateBo();
      // calendar is reused here after the first part's end has been read for both the first range
      // and the status.
      secondEffStartEndDateBo.setEffectStartDate(calendar.getTime());
      secondEffStartEndDateBo.setEffectEndDate(oldEffEndDate);
      hisVersionCalcResult.setSecondEffStartEndDateBo(secondEffStartEndDateBo);
      // The result's status belongs to the first part, computed by calcDataStatus over the old
      // start to the day before the new start, not to the second range.
      hisVersionCalcResult.setNewDataStatus(newDataStatus);
    }
  }

  private void processEqualsVersion(List<HisVersionCalcResult> hisVersionCalcResultList, String version,
                                    EffStartEndDateBo newEffStartEndDateBo, EffStartEndDateBo oldEffStartEndDateBo) {
    // 新的版本失效日期
    Date effEndDate = newEffStartEndDateBo.getEffectEndDate();
    // 老版本的生效日期
    Date oldEffStartDate = oldEffStartEndDateBo.getEffectStartDate();
    // 老版本的失效日期
    Date oldEffEndDate = oldEffStartEndDateBo.getEffectEndDate();
    // 影响的版本Id
    Long id = oldEffStartEndDateBo.getId();
    // 新版本完全覆盖老版本，老版本置为已删除
    if (effEndDate.getTime() >= oldEffEndDate.getTime()) {
      HisVersionCalcResult hisVersionCalcResult = buildHisVersionCalcResult(id, oldEffStartDate, oldEffEndDate, version);
      hisVersionCalcResultList.add(hisVersionCalcResult);
      hisVersionCalcResult.setNewDataStatus(EnumHisDataVersionStatus.DELETED.getStatus());
    } else {
      // Example: old day 1 to day 30, new day 1 to day 10; the old version is kept as day 11 to
      // day 30, and its status is calculated for that remaining range.
      Calendar calendar = Calendar.getInstance();
      calendar.setTime(effEndDate);
      // 新版本失效日期的后一天
      calendar.add(Calendar.DAY_OF_MONTH, 1);
      HisVersionCalcResult hisVersionCalcResult = buildHisVersionCalcResult(id, oldEffStartDate, oldEffEndDate, version);
      String newDataStatus = HisEffDateCommonService.getInstance()
          .calcDataStatus(calendar.getTime(), oldEffEndDate);
      hisVersionCalcResult.setNewDataStatus(newDataStatus);
      // 第一条记录
      EffStartEndDateBo firstEffStartEndDateBo = new EffStartEndDateBo();
      firstEffStartEndDateBo.setEffectStartDate(calendar.getTime());
      firstEffStartEndDateBo.setEffectEndDate(oldEffEndDate);
      hisVersionCalcResult.setFirstEffStartEndDateBo(firstEffStartEndDateBo);
      hisVersionCalcResult.setFirstEffStartEndDateBo(firstEffStartEndDateBo);
      hisVersionCalcResultList.add(hisVersionCalcResult);
    }
  }

  /***
   * @param version 版本
   * @param id 主键Id
   * @param effectStartDate 影响的记录生效日期
   * @param effectEndDate 影响的记录失效日期
   * @return 对象
   */
  private HisVersionCalcResult buildHisVersionCalcResult(Long id, Date effectStartDate, Date effectEndDate, String version) {
    // Wraps the old range in a new EffStartEndDateBo holding the same Date objects; the first and
    // second ranges and the status stay unset for the caller to fill.
    HisVersionCalcResult hisVersionCalcResult = new HisVersionCalcResult();
    hisVersionCalcResult.setId(id);
    hisVersionCalcResult.setVersion(version);
    EffStartEndDateBo oldEffStartEndDateBo = new EffStartEndDateBo();
    oldEffStartEndDateBo.setEffectStartDate(effectStartDate);
    oldEffStartEndDateBo.setEffectEndDate(effectEndDate);
    hisVersionCalcResult.setOldEffStartEndDateBo(oldEffStartEndDateBo);
    return hisVersionCalcResult;
  }
}
