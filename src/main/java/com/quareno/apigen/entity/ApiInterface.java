package com.quareno.apigen.entity;

import java.io.Serializable;

import lombok.Data;

/**
 * 接口相关的实体类
 *
 */
@Data
public class ApiInterface implements Serializable {

    /**
     * Instances go out as fastjson JSON, not Java serialization.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 接口名称
     */
    private String interfaceName;

    /**
     * 方法
     */
    private String method;

    /**
     * 地址
     */
    private String path;

    /**
     * 状态。The service never sets status, so every posted interface carries "0".
     */
    private String status = "0";

    /**
     * 接口参数
     */
    private String requestParameter;

    /**
     * 接口body
     */
    private String requestBody;

    /**
     * 返回的数据, 用于mock
     */
    private String responseData;

    /**
     * 备注：输入输出的各字段说明
     */
    private String remark;

    /**
     * 所属模块对象
     */
    private ApiModule module;

    /**
     * 后台需要这个key才能识别具体项目
     */
    private String apikey;
}
