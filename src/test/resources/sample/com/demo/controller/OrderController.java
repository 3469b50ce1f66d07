/*
 * Sample controller fed to the generator by the tests: six mappings mixing entity, paging, body
 * and path-variable parameters with raw or generic ResponseData returns, only five of them
 * documented.
 */
package com.demo.controller;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.demo.entity.Order;
import org.springframework.web.bind.annotation.*;

/**
 * <p>
 * 订单 前端控制器
 * </p>
 */
@RestController
@RequestMapping("/order")
public class OrderController {

    /**
     * 订单分页
     * 按条件查询
     * @param order 条件
     */
    @OperateLog(title = "订单管理")
    @GetMapping("/page")
    public ResponseData<IPage<Order>> page(Order order, Integer pageNo, Integer pageSize) {
        // The tests expect module 订单管理 from the OperateLog title and the second comment line in
        // the remark.
        return null;
    }

    /**
     * 订单详情
     */
    @GetMapping("/{id}")
    public ResponseData<Order> detail(@PathVariable Long id) {
        return null;
    }

    /**
     * 新增订单
     */
    @OperateLog(title = "订单管理")
    @PostMapping("add")
    public ResponseData add(@RequestBody Order order) {
        return null;
    }

    /**
     * 删除订单
     */
    @DeleteMapping("/{id}")
    public ResponseData remove(@PathVariable Long id) {
        return null;
    }

    /**
     * 订单列表
     */
    @RequestMapping("/list")
    public ResponseData<Page<Order>> list(Integer pageNum) {
        return null;
    }

    /**
     * Has no doc comment, so the tests expect five submissions from these six mappings.
     */
    @GetMapping("/ping")
    public ResponseData ping() {
        return null;
    }
}
