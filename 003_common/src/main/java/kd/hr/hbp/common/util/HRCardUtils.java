/*
 * Helpers for portal card layouts. They load a user's card configs and layout scheme from platform
 * entities, extract card ids from a grid layout JSON array whose entries carry i, x, y, w and h,
 * and place a new card in the first free cell of a 12-column grid. getLayoutForNewCard parses the
 * layout, sizes the grid with getMaxRow, marks occupied cells with setCardList, and tests
 * candidate rectangles with getSum. The position it picks is returned as an x/y/w/h map.
 */
package kd.hr.hbp.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 卡片相关通用工具类
 */
public class HRCardUtils {

    /**
     * 加载用户的主页面卡片配置信息
     *
     * @param userId 用户ID
     * @param cardIds 卡片ID列表
     * @return
     */
    public static DynamicObject[] loadAllMainPageCardConfig(Long userId, List<Long> cardIds) {
        String selFields = "cardid,config,cardtype";
        //加载已配置的卡片服务信息
        return BusinessDataServiceHelper.load("bos_mainpagecardconfig",
                selFields, new QFilter[]{new QFilter("user", "=", userId), new QFilter("cardid", "in", cardIds)});
    }

    /**
     * 去除反斜杠，避免被反序列化的时候错位
     *
     * @param layout 栅格布局描述
     * @return
     */
    public static String replaceBackSlach(String layout) {
        // The loop repeats because each replaceAll pass strips only one level of escaping. For
        // example, \\\" becomes \\" and then \" before ending as a plain quote.
        while (layout.contains("\\\"")) {
            layout = layout.replaceAll("\\\\\"", "\"");
        }
        return layout;
    }


    /**
     * 从Orm本地化语言对象中获取mapEntry的字符串
     *
     * @param olv    本地化信息对象
     * @return
     */
    public static String getMapEntryStrFromOrmLocaleValue(OrmLocaleValue olv) {
        // Returns the string form of the entry set produced by the collection's toString.
        return olv.entrySet().toString();
    }

    /**
     * 根据栅格布局描述获取卡片id数组
     *
     * @param layout 栅格布局描述
     * @return
     */
    public static List<Long> getCardIdsFromLayout(String layout) {
        List<Long> cardIdList = new ArrayList<>();
        if (StringUtils.isEmpty(layout)) {
            return cardIdList;
        }

        //获取布局内的卡片信息
        JSONArray jsonArr = JSON.parseArray(layout);
        for (Object object : jsonArr) {
            JSONObject jsonObj = (JSONObject) object;
            String cardId = jsonObj.getString("i");
            if (StringUtils.isEmpty(cardId)) {
                continue;
            }
            long lCardId = 0;
            try {
                lCardId = Long.parseLong(cardId);
            } catch (Exception e) {
                continue;
            }
            cardIdList.add(lCardId);
        }
        return cardIdList;
    }

    /**
     * 获取超级管理员的用户ID，不存在时返回-1
     *
     * @return
     */
    public static long getSuperAdmin() {
        QFilter[] filter = null;
        // Loads perm_admin records of type 10 and takes the first record's user id, or -1 when
        // there are none.
        filter = new QFilter[]{new QFilter("type", "=", 10)};

        DynamicObject[] userObjects = BusinessDataServiceHelper
                .load("perm_admin", "user.id", filter);
        if (userObjects.length > 0) {
            return userObjects[0].getLong("user.id");
        }
        return -1;
    }

    public static DynamicObject loadMainPageLayout(Long userId, boolean isMainPage, String entityId) {
        //加载用户的页面布局方案
        QFilter[] arrQFilter = null;
        // The main page is keyed by user alone, while an app page is also keyed by the bizapp
        // entity id. loadSingle returns one matching portal_scheme record.
        if (isMainPage) {
            arrQFilter = new QFilter[]{new QFilter("user", "=", userId),
                    new QFilter("pagetype", "=", "main")};
        } else {
            arrQFilter = new QFilter[]{new QFilter("user", "=", userId),
                    new QFilter("bizapp", "=", entityId), new QFilter("pagetype", "=", "app")};
        }

        String selFields = "id,layout,user,pagetype";
        return BusinessDataServiceHelper.loadSingle("portal_scheme", selFields,
                arrQFilter);

    }

    /**
     * Returns an empty map when there is no layout. Otherwise it returns the first free top-left
     * position scanning row by row, then column by column. For example, an existing card
     * {x:0,y:0,w:4,h:2} with a new 4x1 card gives maxRow 2 and a grid of 3 rows with columns 0-3
     * marked in rows 0-1. Columns 0-3 of row 0 overlap that card, so the result is x=4, y=0.
     */
    public static HashMap<String, Object> getLayoutForNewCard(String layout, int width,
                                                              int height) {
        if (StringUtils.isEmpty(layout)) {
            return new HashMap<String, Object>();
        }
        List<Map<String, Object>> cardList = (List<Map<String, Object>>) SerializationUtils
                .fromJsonString(layout, List.class);
        int maxRow = 0;
        Map<String, Object> cardMap = null;
        for (int rowI = 0; rowI < cardList.size(); rowI++) {
            cardMap = cardList.get(rowI);
            maxRow = getMaxRow(maxRow, cardMap);
        }
        int[][] gridValue = new int[maxRow + 1][12];
        for (int rowY = 0; rowY < maxRow; rowY++) {
            for (int rowX = 0; rowX < 12; rowX++) {
                gridValue[rowY][rowX] = 0;
            }
        }
        setCardList(cardList, gridValue);
        // Widths outside 1 to 12 fall back to 4, and heights outside 1 to 5 fall back to 1.
        if (width > 12 || width < 1) {
            width = 4;
        }
        if (height <= 0 || height > 5) {
            height = 1;
        }
        int xx = -1;
        int yy = -1;
        for (int rowY = 0; rowY < maxRow + 1; rowY++) {
            for (int rowX = 0; rowX < 12; rowX++) {
                // Stops at columns where the card would run past column 11.
                if (rowX > 12 - width) {
                    break;
                }
                int sum = getSum(width, height, maxRow, gridValue, rowY, rowX);
                if (sum == 0) {
                    xx = rowX;
                    yy = rowY;
                    break;
                }
            }
            if (yy > -1) {
                break;
            }
        }
        if (xx == -1) {
            xx = 0;
        }
        // If no free slot is found, the card goes below all rows at x=0.
        if (yy == -1) {
            yy = maxRow + 1;
        }
        return getStringObjectHashMap(width, height, xx, yy);
    }

    private static HashMap<String, Object> getStringObjectHashMap(int width, int height, int xx,
                                                                  int yy) {
        HashMap<String, Object> layoutMap = new HashMap<String, Object>();
        layoutMap.put("x", xx);
        layoutMap.put("y", yy);
        layoutMap.put("w", width);
        layoutMap.put("h", height);
        return layoutMap;
    }

    /**
     * Returns 1 as soon as any cell of the width-by-height rectangle at (rowX,rowY) is occupied,
     * otherwise 0. Rows past maxRow are treated as free, so a card may start near the bottom and
     * extend beyond the grid.
     */
    private static int getSum(int width, int height, int maxRow, int[][] gridValue, int rowY,
                              int rowX) {
        int sum = 0;
        for (int wy = rowY; wy < rowY + height; wy++) {
            if (wy > maxRow) {
                break;
            }
            for (int wx = rowX; wx < rowX + width; wx++) {
                if (gridValue[wy][wx] > 0) {
                    sum = 1;
                    break;
                }
            }
            if (sum > 0) {
                break;
            }
        }
        return sum;
    }

    /**
     * Marks every cell covered by each existing card's x, y, w and h with 1.
     */
    private static void setCardList(List<Map<String, Object>> cardList, int[][] gridValue) {
        for (int rowI = 0; rowI < cardList.size(); rowI++) {
            Map<String, Object> cardMap = cardList.get(rowI);
            int valueX = (int) cardMap.get("x");
            int valueY = (int) cardMap.get("y");
            int ww = (int) cardMap.get("w");
            int hh = (int) cardMap.get("h");
            for (int indexY = valueY; indexY < valueY + hh; indexY++) {
                for (int indexX = valueX; indexX < valueX + ww; indexX++) {
                    gridValue[indexY][indexX] = 1;
                }
            }
        }
    }

    /**
     * Raises maxRow to the card's y and then to y+h when the card's bottom edge passes maxRow+1.
     * For example, y=0 and h=2 with maxRow 0 gives 2.
     */
    private static int getMaxRow(int maxRow, Map<String, Object> cardMap) {
        int valueY = (int) cardMap.get("y");
        int valueH = (int) cardMap.get("h");
        if (valueY > maxRow) {
            maxRow = valueY;
        }
        if (valueY + valueH > maxRow + 1) {
            maxRow = valueY + valueH;
        }
        return maxRow;
    }
}
