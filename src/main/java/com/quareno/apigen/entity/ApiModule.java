package com.quareno.apigen.entity;

import java.io.Serializable;

import lombok.Data;

/**
 *
 * @Description: api模型，就是一个模块逻辑分组
 */
@Data
public class ApiModule implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 模块名称
     */
    private String moduleName;

    /**
     * 排序。The service never sets orderNum, so every posted module carries 1.
     */
    private Integer orderNum = 1;

}
