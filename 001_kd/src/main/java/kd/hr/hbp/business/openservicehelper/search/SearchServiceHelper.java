/*
 * Decides which label ids belong to a cross-query field alias and opens a label picker limited to
 * them. An alias of the form label_<digits>, optionally after a prefix ending in a dot, is an
 * ordinary label whose id is the digits. An alias of the form multiple_label_<digits> is looked up
 * in t_hrss_secondfilter. If that lookup finds a view id, the label ids come from the hrss service
 * instead. getLabelValueF7ShowForm is the entry point, and the other methods feed it.
 */
package kd.hr.hbp.business.openservicehelper.search;

import com.google.common.collect.Sets;

import java.util.HashSet;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.form.ShowFormHelper;
import kd.bos.list.ListShowParameter;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.lang3.StringUtils;

public class SearchServiceHelper {

  /**
   * Both prefixes are passed to String.split, which treats them as regular expressions. They match
   * literally only while they contain no regex metacharacters.
   */
  public static String MULTIPLE_LABELFIELD_PREX = "multiple_label_";
  public static String SEARCH_FIELD_LABEL_PRE = "label_";

  public static ListShowParameter getLabelValueF7ShowForm(String number, Long searchObjId) {

    // The ids come from a HashSet, so their order in the comma-joined parameter below is not
    // fixed.
    HashSet<String> labelIds = SearchServiceHelper.getLabelIds(number, searchObjId);

    ListShowParameter showParameter =
        ShowFormHelper.createShowListForm(
            "hrcs_labelvaluedisplay", true, 0, true);
    showParameter.setCaption(ResManager.loadKDString("标签", "LabelApiTestPlugin_0", "hrmp-hrcs-formplugin"));
    showParameter.setFormId("hrcs_labelvaluetreelistf7");
    showParameter.setBillFormId("hrcs_labelvaluedisplay");
    showParameter.setCustomParam("labelIds", String.join(",", labelIds));
    showParameter.setCustomParam("type", "display");
    return showParameter;
  }

  /**
   * 判断交叉查询是否是标签字段
   *
   * @param fieldAlias 交叉查询字段标识
   * @return 是否是标签字段
   */
  public static boolean isLabelField(String fieldAlias) {
    // A null alias throws NullPointerException here.
    if (!fieldAlias.contains(SEARCH_FIELD_LABEL_PRE)) {
      return false;
    }
    // With two occurrences of the prefix, for example label_1label_2, there are three parts and
    // the check below rejects the alias.
    String[] split = fieldAlias.split(SearchServiceHelper.SEARCH_FIELD_LABEL_PRE);
    if (split.length != 2) {
      return false;
    }
    // Example: "a.label_12" gives "a." and "12" and passes. "multiple_label_5" gives "multiple_"
    // and "5" and fails here, so multi-label aliases are never treated as ordinary labels.
    if (!split[0].endsWith(".") && !HRStringUtils.isEmpty(split[0])) {
      return false;
    }
    return StringUtils.isNumeric(split[1]);
  }

  /**
   * 根据字段标识获取标签id范围
   *
   * @param number 字段标识
   * @return 标签label id
   */
  public static HashSet<String> getLabelIds(String number, Long searchObjId) {

    HashSet<String> idRange = Sets.newHashSetWithExpectedSize(16);

    // A found view id only chooses the branch; the remote call below is keyed by searchObjId, not
    // by the view id.
    String multipleLabelViewId = getMultipleLabelViewId(number);
    if (HRStringUtils.isEmpty(multipleLabelViewId)) {
      // 判读获取普通标签的id
      if (!SearchServiceHelper.isLabelField(number)) {
        return idRange;
      }

      String[] split = number.split(SearchServiceHelper.SEARCH_FIELD_LABEL_PRE);

      idRange.add(split[1]);
    } else {
      // 根据视图id获取多视图的标签id
      HashSet<String> labelIdSet =
          (HashSet<String>)
              HRMServiceHelper.invokeBizService(
                  "hrmp", "hrss", "IHRSSService", "getLabelBySearchObj", searchObjId);
      // A null set from the service would throw NullPointerException in addAll.
      idRange.addAll(labelIdSet);
    }

    return idRange;
  }

  public static String getMultipleLabelViewId(String fieldAlias) {
    if (!fieldAlias.contains(MULTIPLE_LABELFIELD_PREX)) {
      return null;
    }
    String[] split = fieldAlias.split(MULTIPLE_LABELFIELD_PREX);
    if (split.length != 2) {
      return null;
    }
    // Example: "multiple_label_42" splits into "" and "42". The query then reads the default view
    // id of entry 42 from the first matching row, or returns null. A digit string too long for a
    // long makes Long.valueOf throw NumberFormatException.
    if (StringUtils.isNumeric(split[1])) {
      String sql = "select flabeldefaultviewid from t_hrss_secondfilter where fentryid = ?";
      return HRDBUtil.query(
          DBRoute.of("hmp"),
          sql,
          new Object[] {Long.valueOf(split[1])},
          rs -> {
            if (rs.next()) {
              return rs.getString("flabeldefaultviewid");
            }
            return null;
          });
    }
    return null;
  }
}
