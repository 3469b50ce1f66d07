/*
 * Runs the whole application in-process against the sample sources, with a local JDK HttpServer as
 * the backend. Each request body is parsed and collected in posted. run starts and closes a Spring
 * context, then indexes the bodies by interfaceName, and sync also passes the code directory, the
 * backend URL and key k1. The tests check remarks, routes, modules, request parameters, mock
 * responses, the apikey and the printed success count.
 */
package com.quareno.apigen;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * 以示例源码 src/test/resources/sample 运行整个程序，后台由本地 HttpServer 代替
 */
@ExtendWith(OutputCaptureExtension.class)
class ApiGenApplicationTests {

    /**
     * Resolved once against the test's working directory, so the program always receives an
     * absolute path.
     */
    private static final String CODE_DIRS = "--quareno.admin.code-dirs=" + Paths.get("src/test/resources/sample").toAbsolutePath();

    /**
     * The server's handler thread adds to this list while the test thread reads it, which is why a
     * CopyOnWriteArrayList is used.
     */
    private final List<JSONObject> posted = new CopyOnWriteArrayList<>();
    /**
     * Only the JSON body carries this value; the HTTP status sent is always 200, so a test can
     * make the backend report e.g. 500 while the exchange itself succeeds.
     */
    private int replyStatus = 200;
    private HttpServer server;

    @BeforeEach
    void startBackend() throws IOException {
        // Port 0 lets the system pick a free port, read back via getAddress().getPort(); backlog 0
        // takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Every request is recorded regardless of path or method, so posted holds one entry
            // per submission.
            posted.add(JSON.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            byte[] reply = ("{\"status\":" + replyStatus + "}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
    }

    @AfterEach
    void stopBackend() {
        server.stop(0);
    }

    private String apiUrl(int port) {
        return "--quareno.admin.api-url=http://127.0.0.1:" + port + "/";
    }

    /**
     * 运行程序，返回按接口名称索引的提交内容
     */
    private Map<String, JSONObject> run(String... args) {
        // Results are read right after run returns, so all submissions must be finished by then;
        // closing the context frees it before the next run.
        SpringApplication.run(ApiGenApplication.class, args).close();
        Map<String, JSONObject> interfaces = new LinkedHashMap<>();
        // LinkedHashMap keeps submission order; a repeated interfaceName would replace the earlier
        // body but keep its position.
        posted.forEach(item -> interfaces.put(item.getString("interfaceName"), item));
        return interfaces;
    }

    private Map<String, JSONObject> sync(String... extraArgs) {
        List<String> args = new ArrayList<>(List.of(CODE_DIRS, apiUrl(server.getAddress().getPort()), "--quareno.admin.key=k1"));
        args.addAll(List.of(extraArgs));
        return run(args.toArray(new String[0]));
    }

    private List<String> parameterNames(JSONObject apiInterface) {
        // requestParameter arrives as a JSON string holding an array, so it is parsed again to get
        // the names in order.
        return JSON.parseArray(apiInterface.getString("requestParameter"), JSONObject.class).stream()
                .map(item -> item.getString("name")).collect(Collectors.toList());
    }

    @Test
    void runPostsEachCommentedMethodAndPrintsCount(CapturedOutput output) {
        // The sample has six mappings but one lacks a doc comment, hence five submissions and the
        // printed count 5.
        sync();
        assertEquals(5, posted.size());
        assertTrue(output.getOut().contains("成功同步接口数量：5"));

        posted.clear();
        // Without the code-dirs option nothing is found and nothing is posted.
        run(apiUrl(server.getAddress().getPort()));
        assertTrue(posted.isEmpty());
    }

    @Test
    void entityFieldsOfKnownTypesWithTheirComments() {
        // Method comment, a blank break, then one "name - type - description" line per entity
        // field; goodsName and sort are absent.
        assertEquals("订单详情<br /><br />id - integer - 主键<br />orderNo - string - 订单号<br />amount - integer - 数量<br />"
                        + "version - integer - 版本<br />status - string - 状态<br />createBy - string - 创建人<br />"
                        + "updateBy - string - 修改人<br />createTime - datetime - 创建时间<br />",
                sync().get("订单详情").getString("remark"));
    }

    @Test
    void interfaceDescriptionFromCommentAndMappings() throws IOException {
        // 示例源码为 LF 换行，带 @param 的注释也要取到第一行作为名称
        assertFalse(Files.readString(Paths.get("src/test/resources/sample/com/demo/controller/OrderController.java")).contains("\r"));
        Map<String, JSONObject> interfaces = sync();
        assertEquals(List.of("订单分页", "订单详情", "新增订单", "删除订单", "订单列表"), new ArrayList<>(interfaces.keySet()));
        // The first comment line is the name; further lines join the remark before the field list.
        assertTrue(interfaces.get("订单分页").getString("remark").startsWith("订单分页<br />按条件查询<br /><br />id - integer"));
        Map<String, String> routes = interfaces.values().stream().collect(Collectors.toMap(
                item -> item.getString("interfaceName"), item -> item.getString("method") + " " + item.getString("path")));
        // The mapping "add" without a leading slash becomes /order/add, and the plain
        // RequestMapping on list is expected as GET.
        assertEquals(Map.of("订单分页", "GET /order/page", "订单详情", "GET /order/{id}", "新增订单", "POST /order/add",
                "删除订单", "DELETE /order/{id}", "订单列表", "GET /order/list"), routes);
    }

    @Test
    void moduleFromOperateLogOrClassComment() {
        Map<String, JSONObject> byMethod = sync();
        assertEquals("订单管理", byMethod.get("订单分页").getJSONObject("module").getString("moduleName"));
        // detail has no OperateLog, so by default it gets no module.
        assertNull(byMethod.get("订单详情").getJSONObject("module"));

        posted.clear();
        Map<String, JSONObject> byClass = sync("--quareno.admin.module-name-at-class=1");
        // With module-name-at-class=1 the module comes from the class comment instead, giving 订单.
        assertEquals("订单", byClass.get("订单详情").getJSONObject("module").getString("moduleName"));
    }

    @Test
    void requestParametersFromEntityAndPaging() {
        Map<String, JSONObject> interfaces = sync();
        // Entity fields come first, then pageNum and pageSize are appended for the paged mapping
        // only.
        assertEquals(List.of("id", "orderNo", "amount", "version", "status", "pageNum", "pageSize"), parameterNames(interfaces.get("订单分页")));
        assertEquals(List.of("id", "orderNo", "amount", "version", "status"), parameterNames(interfaces.get("新增订单")));
        assertEquals(JSONObject.of("name", "pageSize", "required", "0", "type", "integer", "description", "每页数量"),
                JSON.parseArray(interfaces.get("订单分页").getString("requestParameter"), JSONObject.class).get(6));
        // A lone path variable yields an array holding one empty object.
        assertEquals("[{}]", interfaces.get("订单详情").getString("requestParameter"));
    }

    @Test
    void mockResponseByReturnType() {
        Map<String, JSONObject> interfaces = sync();
        // A raw ResponseData return gives status 200 with no data key, since fastjson omits null
        // fields by default.
        assertEquals("{\"status\":200}", interfaces.get("新增订单").getString("responseData"));
        JSONObject detail = JSON.parseObject(interfaces.get("订单详情").getString("responseData"));
        assertEquals(200, detail.getIntValue("status"));
        JSONObject data = detail.getJSONObject("data");
        // Integers mock as 1 and strings as "test", except status as "0"; createTime is copied
        // from the result.
        assertEquals(JSONObject.of("id", 1, "orderNo", "test", "amount", 1, "version", 1, "status", "0", "createBy", "test",
                "updateBy", "test", "createTime", data.getString("createTime")), data);
        assertTrue(data.getString("createTime").matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"));
        for (String name : List.of("订单分页", "订单列表")) {
            List<JSONObject> records = JSON.parseObject(interfaces.get(name).getString("responseData"))
                    .getJSONObject("data").getList("records", JSONObject.class);
            // 各接口的 mock 时间取自各自生成的时刻
            records.forEach(record -> record.put("createTime", data.getString("createTime")));
            // Both page and list mocks hold exactly one record equal to the detail mock.
            assertEquals(List.of(data), records);
        }
    }

    @Test
    void postingSendsKeyAndCountsOnlyStatus200(CapturedOutput output) throws IOException {
        // All five are still posted, but none is counted because the body reports 500.
        replyStatus = 500;
        sync();
        assertEquals(5, posted.size());
        assertTrue(posted.stream().allMatch(item -> "k1".equals(item.getString("apikey"))));
        assertTrue(output.getOut().contains("成功同步接口数量：0"));

        int closedPort;
        // Binding port 0 then closing the socket leaves a port with no listener, so post fails and
        // returns null, yet the run still prints a count of 0.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Only output written after this mark is searched, so the earlier run's text cannot match.
        int mark = output.getOut().length();
        run(CODE_DIRS, apiUrl(closedPort));
        assertTrue(output.getOut().substring(mark).contains("成功同步接口数量：0"));
    }
}
