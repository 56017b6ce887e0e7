/*
 * Holds one licence group's data: a history row's id and used count set through setters, or the
 * over-use percentage and validity dates read from decoded JSON. If reading fails, the dates stay
 * null and pct stays 0.
 */
package kd.hr.hbp.bussiness.cert.model;

import java.text.ParseException;
import java.util.Date;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * 许可分组信息：一条今日历史记录（id、已用人数），或分组解密后的超额比例及其有效期
 */
public class HRCertInfo {

    private Long id;

    private Long usedCount;

    /**
     * The allowed over-use percentage; it is 0 when pct is missing or the text could not be read.
     */
    private int pct;

    private Date beginDate;

    private Date endDate;

    public HRCertInfo() {
    }

    /**
     * The decoded text (decoded with the tenant code) read as a JSON object: pct, begindate,
     * enddate (yyyy-MM-dd). Text that cannot be read keeps no validity window, so it never applies.
     */
    public HRCertInfo(String decodedData, String tenantCode) {
        JSONObject data;
        // Text that is not JSON leaves every field at its default, so the info has no validity
        // window.
        try {
            data = JSON.parseObject(decodedData);
        } catch (RuntimeException e) {
            return;
        }
        // A null parse result leaves the same defaults.
        if (data == null) {
            return;
        }
        try {
            // Dates must be in yyyy-MM-dd form.
            this.beginDate = HRDateTimeUtils.parseDate(data.getString("begindate"), HRDateTimeUtils.YYYY_MM_DD);
            this.endDate = HRDateTimeUtils.parseDate(data.getString("enddate"), HRDateTimeUtils.YYYY_MM_DD);
            this.pct = data.getIntValue("pct");
        } catch (ParseException | RuntimeException e) {
            // All three are reset together, so a begin date that parsed is never kept when the end
            // date or pct failed; for example a readable pct of 10 is dropped back to 0.
            this.beginDate = null;
            this.endDate = null;
            this.pct = 0;
        }
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getUsedCount() {
        return usedCount;
    }

    public void setUsedCount(Long usedCount) {
        this.usedCount = usedCount;
    }

    public int getPct() {
        return pct;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }
}
