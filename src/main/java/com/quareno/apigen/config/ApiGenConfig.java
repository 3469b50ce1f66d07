package com.quareno.apigen.config;

import java.util.List;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * @Description: apigen 配置
 */
@Component
@Data
@ConfigurationProperties(prefix = "quareno.admin")
public class ApiGenConfig {

    /**
     * 需要同步的项目，多个项目用逗号分隔
     */
    private List<String> codeDirs;

    /**
     * 提交接口信息到哪个后台
     */
    private String apiUrl;

    /**
     * 后台同步接口需要传的验证key
     */
    private String key;

    /**
     * 模块名称从类注解还是方法注解扫到。1：类，0/其他值：方法
     */
    private int moduleNameAtClass;
}
