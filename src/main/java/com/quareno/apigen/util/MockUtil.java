/*
 * Builds placeholder JSON records from a list of field descriptions, choosing each value from the
 * field's type and name. getMockJSONObjects wraps the single object built by getMockJSONObject in
 * a list. getMockValue checks the type and name in a fixed order, and the first match decides the
 * value.
 */
package com.quareno.apigen.util;

import com.alibaba.fastjson2.JSONObject;
import com.quareno.apigen.entity.FieldEntity;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.springframework.util.CollectionUtils;

/**
 * 各种数据的Mock数据生成工具
 */
public class MockUtil {

    /**
     * 根据入参字段提供模拟数据，无字段时返回空列表
     */
    public static List<JSONObject> getMockJSONObjects(List<FieldEntity> requestEntities) {
        JSONObject jsonObject = getMockJSONObject(requestEntities);
        List<JSONObject> records = new ArrayList<>();
        // A null or empty field list yields no keys, so the result is an empty list rather than
        // one empty record.
        if(jsonObject.size() > 0) {
            records.add(jsonObject);
        }
        return records;
    }

    public static JSONObject getMockJSONObject(List<FieldEntity> requestEntities) {
        JSONObject jsonObject = new JSONObject();
        if(!CollectionUtils.isEmpty(requestEntities)) {
            for (FieldEntity item : requestEntities) {
                // A repeated field name keeps only the value of its last occurrence, because put
                // replaces the earlier entry.
                jsonObject.put(item.getName(), getMockValue(item.getType(), item.getName()));
            }
        }
        return jsonObject;
    }

    /**
     * 根据字段类型和字段名生成模拟值
     * @param type 数据类型，如integer、datetime
     * @param name 数据库字段name
     * @return 根据字段类型和字段名返回指定值
     */
    private static Object getMockValue(String type, String name) {
        // The integer check comes first, so a field of type "integer" named "createTime" gets 1,
        // not a timestamp.
        if ("integer".equals(type)) {
            return 1;
        } else if("datetime".equals(type) || name.toLowerCase().endsWith("time")) {
            String format = "yyyy-MM-dd HH:mm:ss";
            DateTimeFormatter df = DateTimeFormatter.ofPattern(format);
            return LocalDateTime.now().format(df);
        } else if("status".equals(name)) {
            return "0";
        } else {
            return "test";
        }
    }

}
