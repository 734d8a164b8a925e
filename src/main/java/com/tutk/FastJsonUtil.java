/*
 * Turns a JSON string into an instance of the given class using fastjson.
 */
package com.tutk;

import com.alibaba.fastjson.JSONObject;

public class FastJsonUtil {
    /**
     * 直接创造对象
     */
    public static Object get(String jsonstr,Class beanclass) {
        return JSONObject.parseObject(jsonstr, beanclass);
    }
}
