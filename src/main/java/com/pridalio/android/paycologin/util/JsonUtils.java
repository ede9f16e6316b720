package com.pridalio.android.paycologin.util;

import com.pridalio.android.paycologin.log.Logger;

import org.json.JSONObject;

import java.util.Hashtable;
import java.util.Iterator;

/**
 * JSON 유틸.
 */
public class JsonUtils {
    private static final String TAG = JsonUtils.class.getSimpleName();

    private JsonUtils() {
    }

    /**
     * JSON object 문자열의 최상위 항목을 문자열 map 으로 만든다. 값이 null 인 항목은 빠진다.
     *
     * @param jsonStr JSON object 문자열
     * @return map. 문자열이 비었거나 JSON object 가 아니면 빈 map
     */
    public static Hashtable<String, String> makeHashtableByJsonStr(String jsonStr) {
        Hashtable<String, String> table = new Hashtable<>();
        if (StringUtils.isBlank(jsonStr)) {
            return table;
        }
        try {
            JSONObject json = new JSONObject(jsonStr);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (!json.isNull(key)) {
                    table.put(key, json.get(key).toString());
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, "makeHashtableByJsonStr() error:" + e.getMessage(), e);
        }
        return table;
    }
}
