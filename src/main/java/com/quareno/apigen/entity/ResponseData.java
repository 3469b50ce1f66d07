/*
 * Wraps a mock response as a status code plus a data payload; the ok factories set status 200.
 */
package com.quareno.apigen.entity;

import java.io.Serializable;

import lombok.Data;

/**
 *
 * @Description: 接口返回数据，用于mock
 */
@Data
public class ResponseData implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 状态码，200表示成功
     */
    private int status;

    /**
     * 返回的数据
     */
    private Object data;

    public static ResponseData ok() {
        // Leaves data null, so a serialized result carries only the status.
        return ok(null);
    }

    public static ResponseData ok(Object data) {
        ResponseData responseData = new ResponseData();
        responseData.setStatus(200);
        responseData.setData(data);
        return responseData;
    }

}
