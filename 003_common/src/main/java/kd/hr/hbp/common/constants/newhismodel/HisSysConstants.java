/*
 * Holds string keys for the history-data feature: entity and app numbers, toolbar item and
 * operation keys, control and parameter keys, and arrays of template form numbers. The arrays sort
 * templates into groups: nonLineTimeTpl and lineTimeTpl share no entry, and each of originalTpl,
 * Tree_TPL and UseTreeF7_TPL draws entries from both of those lists, so a template's membership in
 * one group says nothing about the others.
 */
package kd.hr.hbp.common.constants.newhismodel;

public interface HisSysConstants {
        String HRCS_ENTITYEVENT = "hrcs_entityevent";
        String HRCS_APPDEFAULTEVENT = "hrcs_appdefaultevent";
        String BOS_ENTITYOBJECT = "bos_entityobject";
        String HRMP_HBP_BUSINESS = "hrmp-hbp-business";
        String HRMP_HBP_OPPLUGIN = "hrmp-hbp-opplugin";
        String HRMP_HBP_COMMON = "hrmp-hbp-common";
        String ENTITY_NUMBER = "entityNumber";
        String EVENT_ID = "eventId";
        String BAR_CHANGE = "bar_change";
        String CONFIRMCHANGENOAUDIT = "confirmchangenoaudit";
        /**
         * CONFIRMCHANGE, STR_CONFIRMCHANGE and OPE_CONFIRM_CHANGE all hold "confirmchange", the
         * same text as the confirm-change button and operation keys in HisLineTimeTplConstants, so
         * any one of them matches the others in a comparison.
         */
        String CONFIRMCHANGE = "confirmchange";
        String BAR_HISINFO = "bar_hisinfo";
        String TBL_CONFIRM_CHANGE = "tbl_confirmchange";
        String TBL_AUDITCONFIRM_CHANGE = "tbl_auditconfirmchange";
        String BAR_CONFIRM_CHANGE = "bar_confirmchange";
        String BAR_AUDITCONFIRM_CHANGE = "bar_auditconfirmchange";
        String BAR_REVISE = "bar_revise";
        String BAR_REVISE_RECORD = "bar_reviserecord";
        String OPE_CHANGE = "change";
        String OPE_HISINFO = "hisinfo";
        String BAR_TBMAIN = "tbmain";
        String STR_HISINFOLIST = "hisinfolist";
        // 变更确认按钮，业务确认
        String STR_CONFIRMCHANGE = "confirmchange";
        /**
         * The toolbar item carries a bar_ prefix while the operation key below does not;
         * item-click and operation handlers compare against different values.
         */
        String BAR_CHANGE_SAVE = "bar_changesave";
        String OPE_CHANGE_SAVE = "changesave";
        String HRMP_HBP_FORMPLUGIN = "hrmp-hbp-formplugin";
        String OPE_CONFIRM_CHANGE = "confirmchange";
        String OPE_AUDITCONFIRM_CHANGE = "auditconfirmchange";
        String OPE_HIS_CONFIRM_CHANGE = "hisconfirmchange";
        String OPE_AUDITHIS_CONFIRM_CHANGE = "audithisconfirmchange";
        /**
         * Stored as ISO-8601 calendar text (yyyy-MM-dd), not as a date object, so it must be
         * parsed before any date comparison.
         */
        String DEFAULT_EFF_END_DATE = "2999-12-31";
        String BAR_TBLNEW = "tblnew";
        String BAR_TBLSUBMIT = "tblsubmit";
        String BAR_TBLAUDIT = "tblaudit";
        String BAR_TBLDISABLE = "tbldisable";
        String BAR_BARITEMAP = "baritemap";
        String BAR_LOG = "log";

        String BOS_ENTITYMETA = "bos_entitymeta";
        String FIELD_INHERITPATH = "inheritpath";
        String TEXT = "text";
        String KEY_STRING = "Key";
        String STRING_BD = "bd";
        /**
         * SelData, SelDbt and SelDvt differ from BD_SEL_ITEM, BF7_STATUS_ITEM and VF7_STATUS_ITEM
         * only in the case of the first letter; string keys compare case-sensitively, so the two
         * sets do not match each other.
         */
        String SELDATA = "SelData";
        String LIST_FILTER_TYPE = "listFilterType";
        String SELDBT = "SelDbt";
        String SELDVT = "SelDvt";

        String STRING_BDVERSION = "bdversion";
        //删除历史
        String TBL_DELETEHIS = "tbl_deletehis";
        String OPE_DELETEHIS = "deletehis";

        // 人员生效日期控件
        String BD_SEL_ITEM = "selData";
        // 人员状态控件
        String BF7_STATUS_ITEM = "selDbt";
        // 数据状态控件
        String VF7_STATUS_ITEM = "selDvt";
        // 是否业务单据数据
        String BF7_BSED = "bf7Bsed";

        //定义非首表单的新页面
        String[] nonLineTimeTpl = new String[]{"hbp_nonoritimeseqtpl",    "hbp_nonorimintimeseqtpl", "hbp_histreenontimeseqtpl", "hbp_hisnontimeseqtpl"
                ,"hbp_hisgrpnontimeseqtpl", "hbp_hisbutreenotimeseqtpl",  "hbp_hisbusidenotimeseqtpl"
                ,"hbp_hisbunontimeseqtpl", "hbp_hisbugrpnontimeseqtpl"};
        //定义首表单的新页面
        String[] lineTimeTpl = new String[]{"hbp_hisbusidetimeseqtpl", "hbp_hisbutimeseqtpl", "hbp_histimeseqtpl", "hbp_hisbugrptimeseqtpl", "hbp_hisgrptimeseqtpl"
                , "hbp_hisbutreetimeseqtpl", "hbp_histreetimeseqtpl","hbp_orimintimeseqtpl","hbp_oritimeseqtpl"};
        //首表单模板
        String[] originalTpl = new String[]{"hbp_oritimeseqtpl",    "hbp_orimintimeseqtpl", "hbp_nonoritimeseqtpl", "hbp_nonorimintimeseqtpl"};
        /**
         * Every Tree_TPL entry is also in UseTreeF7_TPL; two come from nonLineTimeTpl and two from
         * lineTimeTpl. These arrays are final references only: their elements can still be
         * reassigned by any code, and such a change is visible to every reader.
         */
        String[] Tree_TPL = new String[]{   "hbp_histreenontimeseqtpl",  "hbp_hisbutreenotimeseqtpl","hbp_hisbutreetimeseqtpl", "hbp_histreetimeseqtpl"};
        /**
         * Adds the four grp templates to the Tree_TPL entries, two from nonLineTimeTpl and two
         * from lineTimeTpl, for eight entries in total.
         */
        String[] UseTreeF7_TPL = new String[]{   "hbp_histreenontimeseqtpl",  "hbp_hisbutreenotimeseqtpl","hbp_hisbutreetimeseqtpl", "hbp_histreetimeseqtpl","hbp_hisbugrpnontimeseqtpl",
                "hbp_hisbugrptimeseqtpl","hbp_hisgrpnontimeseqtpl","hbp_hisgrptimeseqtpl"};
        String BAR_NEW = "bar_new";
        String BAR_MODIFY = "bar_modify";
        String BAR_SAVEANDNEW = "bar_saveandnew";
        String BAR_DELETE = "bar_delete";
        //私有数据的标志
        String IS_PERSONALIZE_DATA = "isPersonalizeData";
        String IS_CHANGE = "isChange";
        //保存数据的标志
        String IS_PERSONALIZE_SAVEDATA = "isPersonalizeSaveData";
        String ENABLE_REVISE ="openrevise";
        String MODIFY_PERMISSION ="4715a0df000000ac";
        String  REVISE_PERMISSION="2OPEM0HF65UC";


        /**
         * 生效日期字段类型
         */
        String EFF_DATE_FIELD_TYPE = "effDateFieldType";

        /**
         * 生效日期范围
         */
        String EFF_DATE_RANGE = "effDateRange";

        /**
         * 是否使用默认日期
         */
        String USE_DEFAULT_DATE = "useDefaultDate";

        /**
         * 跳过版本变更提醒tips
         */
        String SKIP_HIS_VERSION_CHANGE_TIPS = "skipHisVersionChangeTips";

    /**
     * 当前用户是否有人员异动附件下载权限
     */
    String HAS_ATTACH_DOWNLOAD_PERM = "hasAttachDownloadPerm";


    /**
     * 当前用户是否有人员异动附件查看权限
     */
    String HAS_ATTACH_SEARCHER_PERM = "hasAttachSearchPerm";

}
