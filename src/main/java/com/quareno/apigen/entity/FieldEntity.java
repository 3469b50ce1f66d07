/*
 * Describes one field of an API parameter list or returned entity as name, required flag, type and
 * description, all strings; the tests expect a required value such as "0".
 */
package com.quareno.apigen.entity;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 *
 * @Description: 字段描述，用于接口参数和返回字段说明
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class FieldEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 字段名称
     */
    private String name;

    /**
     * 是否必填
     */
    private String required;

    /**
     * 数据类型，如string、integer、datetime
     */
    private String type;

    /**
     * 字段说明
     */
    private String description;

}
