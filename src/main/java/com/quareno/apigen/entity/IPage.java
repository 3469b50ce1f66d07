/*
 * Holds one mock page's records as JSON objects, so a paged mock response serializes as
 * data.records.
 */
package com.quareno.apigen.entity;

import com.alibaba.fastjson2.JSONObject;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 *
 * @Description: 分页数据，用于mock分页接口的返回
 */
@Data
public class IPage implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 当前页的记录
     */
    private List<JSONObject> records;

}
