/*
 * Sample entity whose field comments and types feed the generated field lists and mock data. The
 * tests expect id through createTime, with Long and long as integer and LocalDateTime as datetime.
 * They also expect goodsName and sort to be left out.
 */
package com.demo.entity;

import java.io.Serializable;
import java.time.LocalDateTime;

import com.baomidou.mybatisplus.annotation.TableField;
import lombok.Data;

/**
 * 订单
 */
@Data
public class Order implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 主键
     */
    private Long id;

    /**
     * 订单号
     */
    private String orderNo;

    /**
     * 数量
     */
    private Integer amount;

    /**
     * 版本
     */
    private long version;

    /**
     * 状态
     */
    private String status;

    /**
     * 创建人
     */
    private String createBy;

    /**
     * 修改人
     */
    private String updateBy;

    /**
     * 创建时间
     */
    private LocalDateTime createTime;

    /**
     * 商品名称
     */
    @TableField(exist = false)
    private String goodsName;

    /**
     * 排序
     */
    private int sort;
}
