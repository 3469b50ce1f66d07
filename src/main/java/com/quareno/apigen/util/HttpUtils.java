/*
 * Sends a JSON string by HTTP POST and returns the response body as UTF-8 text. Every IOException
 * is printed and turned into a null result, so callers must handle null.
 */
package com.quareno.apigen.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * http请求工具
 */
public class HttpUtils {

    /**
     * True only for a non-null string with at least one character; null and "" both give false.
     */
    public static boolean isNotEmpty(String str) {
        return str != null && !str.isEmpty();
    }

    /**
     * 以json格式post数据
     * @param url 请求地址
     * @param json 请求体
     * @return 响应内容，连接失败或响应状态出错时返回null
     */
    public static String post(String url, String json) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            // Required before getOutputStream, which otherwise refuses to supply a request body
            // stream.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            // 响应状态出错时 getInputStream 抛出 IOException
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            System.err.println("post " + url + " 失败：" + e);
            return null;
        } finally {
            // Still null when new URL or openConnection threw, e.g. for a malformed address, so
            // disconnect is skipped.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

}
