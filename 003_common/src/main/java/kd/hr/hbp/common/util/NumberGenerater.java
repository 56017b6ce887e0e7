package kd.hr.hbp.common.util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import kd.hr.hbp.common.cache.HRAppCache;

public class NumberGenerater {

    private static class NumberGeneraterHolder {
        /** 内部单例类 **/
        private static NumberGenerater numberGenerater = new NumberGenerater();
    }

    /**
     * 私有构造函数
     **/
    private NumberGenerater() {

    }

    /**
     * 获取实例化
     **/
    public static NumberGenerater getInstance() {
        return NumberGeneraterHolder.numberGenerater;
    }

    /**
     * synchronized makes the read, check and write of the cached list atomic within this JVM only.
     */
    public synchronized String generaterNextNumber(Date date, String prefix) {
        // 获取随机数
        int code = UUID.randomUUID().toString().hashCode();
		if (code < 0) {
			code = -code;
		}
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        // Example: prefix "P" on 2024-01-05 with code 1234567 gives P2024010534567 (five-digit
        // suffix, zero padded).
        String number = prefix + sdf.format(date) + String.format(Locale.ROOT, "%05d", Math.floorMod(code, 100000));
        // The app cache keeps the list as JSON, so it comes back as a List, not an ArrayList.
        List<String> numberList = HRAppCache.get("hbss").get(prefix, List.class);
        if (numberList == null) {
            numberList = new ArrayList<String>();
        }
        // A number already issued is drawn again until it is new.
        while (numberList.contains(number)) {
            code = UUID.randomUUID().toString().hashCode();
			if (code < 0) {
				code = -code;
			}
            number = prefix + sdf.format(date) + String.format(Locale.ROOT, "%05d", Math.floorMod(code, 100000));
        }
        numberList.add(number);
        // Every generated number is kept in the cached list under the prefix, so the list keeps
        // growing.
        HRAppCache.get("hbss").put(prefix, numberList);
        return number;
    }

}
