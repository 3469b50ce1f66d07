/*
 * Boots a Spring application whose startup runner parses the configured source directories and
 * posts their controller interfaces to the backend once the context is ready.
 */
package com.quareno.apigen;

import com.quareno.apigen.service.JavaParserService;

import javax.annotation.Resource;

import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class ApiGenApplication implements CommandLineRunner {

	@Resource
	private JavaParserService javaParserService;

	public static void main(String[] args) {
		SpringApplication.run(ApiGenApplication.class, args);
	}

	/**
	 * spring 启动后直接执行解析
	 */
	@Override
	public void run(String... args) throws Exception {
		javaParserService.parseProject();
	}
}
