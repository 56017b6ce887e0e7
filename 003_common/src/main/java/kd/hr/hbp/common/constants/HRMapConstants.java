/*
 * Lists keys for a map location picker: the page control key, map control properties for city,
 * province, the search box and its loaded value, the keys of the data sent back, and the
 * administrative-division entity with its name and number fields.
 */
package kd.hr.hbp.common.constants;

public interface HRMapConstants {

    public static final String KEY_BUSINESSADDRESS = "businessaddress";// 地图视图中勾选的地址
    public static final String KEY_CITY = "city";// 城市
    /**
     * KEY_CITY and RETURN_DATA_CITY are separate constants with the equal value "city", so
     * changing one does not change the other.
     */
    public static final String RETURN_DATA_CITY = "city";// 城市回传值
    public static final String RETURN_DATA_ADDRESS = "address";// 地址回传值
    public static final String RETURN_DATA_PROVINCE = "province";// 省回传值
    public static final String KEY_SHOWMAP_ID = "hbp_map";// 地理位置地图
    public static final String KEY_MAP_CITY = "mapcity";// 地图组件属性-所在城市
    public static final String KEY_MAP_PROVINCE = "mapprovince";// 地图组件属性-所在省份
    public static final String KEY_MAP_CONTROLAP = "mapcontrolap";// 地图组件属性-搜索框
    public static final String MAP_BUTTON_DONOTHING = "donothing";// 地图组件属性-按钮什么也不做
    public static final String KEY_MAP_ADDRESS = "mapaddress";// 地图组件属性-搜索框装载值
    public static final String BD_ADMINDIVISION = "bd_admindivision";
    public static final String KEY_NAME = "name";
    public static final String KEY_NUMBER = "number";
}
