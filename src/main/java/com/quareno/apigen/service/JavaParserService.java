/*
 * Scans each configured source directory with JavaParser and turns every commented controller
 * method into an API description posted as JSON to the configured backend. Per source root, units
 * in packages containing ".entity" or ".domain" are read first into entityMap, keyed by simple
 * type name, and only then are ".controller" packages walked, since response mocks, remarks and
 * request parameters are looked up in that map. The map and the success counter are instance state
 * that grows across all roots and directories. Each method's ApiInterface merges the class-level
 * path and module with its own mapping annotation, comment and field data.
 */
package com.quareno.apigen.service;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.body.BodyDeclaration;
import com.github.javaparser.ast.body.FieldDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.body.Parameter;
import com.github.javaparser.ast.body.TypeDeclaration;
import com.github.javaparser.ast.body.VariableDeclarator;
import com.github.javaparser.ast.comments.Comment;
import com.github.javaparser.ast.expr.AnnotationExpr;
import com.github.javaparser.ast.expr.ArrayInitializerExpr;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.MemberValuePair;
import com.github.javaparser.ast.expr.NormalAnnotationExpr;
import com.github.javaparser.ast.expr.SingleMemberAnnotationExpr;
import com.github.javaparser.ast.expr.StringLiteralExpr;
import com.github.javaparser.utils.ParserCollectionStrategy;
import com.github.javaparser.utils.ProjectRoot;
import com.quareno.apigen.config.ApiGenConfig;
import com.quareno.apigen.entity.ApiInterface;
import com.quareno.apigen.entity.ApiModule;
import com.quareno.apigen.entity.FieldEntity;
import com.quareno.apigen.entity.IPage;
import com.quareno.apigen.entity.ResponseData;
import com.quareno.apigen.util.HttpUtils;
import com.quareno.apigen.util.MockUtil;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class JavaParserService {

    @Resource
    private ApiGenConfig apiGenConfig;

    /**
     * Maps a simple type name to its usable fields; a later type with the same simple name
     * replaces the earlier list, and entries from earlier roots stay visible to later ones.
     */
    private Map<String, List<FieldEntity>> entityMap = new HashMap<>();
    /**
     * The lazy group stops at the first '>', so "ResponseData<Foo>" gives "Foo" but
     * "ResponseData<List<Foo>>" gives "List<Foo", which has no map entry.
     */
    private static Pattern dataPattern = Pattern.compile("ResponseData<(.*?)>");
    /**
     * The IPage and Page patterns are tried before dataPattern, which would otherwise capture
     * "IPage<Foo" from "ResponseData<IPage<Foo>>".
     */
    private static Pattern iPagePattern = Pattern.compile("ResponseData<IPage<(.*?)>>");
    private static Pattern pagePattern = Pattern.compile("ResponseData<Page<(.*?)>>");

    /**
     * Counts interfaces the backend answered with status 200; it is never reset, so each printed
     * figure is a running total across roots and directories.
     */
    private int count = 0;

    /**
     * Does nothing when codeDirs is null or empty.
     */
    public void parseProject() {
        List<String> codeDirs = apiGenConfig.getCodeDirs();
        if(CollectionUtils.isEmpty(codeDirs)) {
            return;
        }
        for (String path : codeDirs) {
            //项目地址
            Path root = Paths.get(path);
            // One directory can yield several source roots, each handled on its own but sharing
            // entityMap and count.
            ProjectRoot projectRoot = new ParserCollectionStrategy().collect(root);
            projectRoot.getSourceRoots()
                    .forEach((sourceRoot) -> {
                        //解析java文件
                        try {
                            // A failed parse is only printed; whatever compilation units were
                            // parsed are still processed below.
                            sourceRoot.tryToParse();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        List<CompilationUnit> cuList = sourceRoot.getCompilationUnits();
                        for (CompilationUnit cu : cuList) {
                            String packageName = cu.getPackageDeclaration().get().getName().toString();
                            if(packageName.contains(".entity") || packageName.contains(".domain")) {
                                this.parseEntityFields(cu);
                            }
                        }
                        // This loop must run after the entity loop, so controller methods
                        // referring to entities declared anywhere in this root already find them
                        // in entityMap.
                        for (CompilationUnit cu : cuList) {
                            String packageName = cu.getPackageDeclaration().get().getName().toString();
                            if(packageName.contains(".controller")) {
                                this.parseControllerInterfaces(cu);
                            }
                        }
                        // Printed once per source root.
                        System.out.println("成功同步接口数量：" + count);
                    });
        }
    }

    /**
     * Every top-level type gets an entry, with an empty list when no field qualifies; nested type
     * declarations among the members yield nothing because processEntityNode only accepts fields.
     */
    private void parseEntityFields(CompilationUnit cu) {
        NodeList<TypeDeclaration<?>> types = cu.getTypes();
        for (TypeDeclaration<?> type : types) {
            NodeList<BodyDeclaration<?>> members = type.getMembers();
            String typeName = type.getName().getIdentifier();
            List<FieldEntity> entities = new ArrayList<>();
            for (Node node : members) {
                FieldEntity entity = processEntityNode(node);
                if(entity != null) {
                    entities.add(entity);
                }
            }
            entityMap.put(typeName, entities);
        }
    }

    /**
     * Returns null for non-field members, fields rejected by isDbField, serialVersionUID, and
     * fields whose type getType cannot map.
     */
    private FieldEntity processEntityNode(final Node node) {
        if (node instanceof FieldDeclaration) {
            FieldDeclaration fieldDeclaration = (FieldDeclaration) node; // 强制转型
            boolean dbField = isDbField(fieldDeclaration);
            if(!dbField) {
                return null;
            }
            // Only the first declarator is used, so "private String a, b;" records only a.
            VariableDeclarator variable = fieldDeclaration.getVariables().get(0);
            String fieldName = variable.getName().getIdentifier();
            if("serialVersionUID".equals(fieldName)) {
                return null;
            }
            String type = getType(variable.getType().asString());
            if(type == null) {
                return null;
            }
            FieldEntity field = new FieldEntity();
            field.setName(fieldName);
            // Entity fields are always marked required "0".
            field.setRequired("0");
            field.setType(type);
            // 获取字段上的注释
            Comment comment = fieldDeclaration.getComment().orElse(null);
            if (comment != null) {
                // Asterisks are removed and the ends trimmed; line breaks inside a multi-line
                // comment remain in the description.
                String description = comment.getContent()
                        .replaceAll("\\*", "")
                        .trim();
                field.setDescription(description);
            }
            return field;
        }
        return null;
    }

    /**
     * The ApiInterface built here only carries the class prefix and class module; it is never
     * posted, and each method gets its own instance in parseOneInterface.
     */
    public void parseControllerInterfaces(CompilationUnit cu) {
        NodeList<TypeDeclaration<?>> types = cu.getTypes();
        for (TypeDeclaration<?> type : types) {
            String apiPrefix = getApiPrefix(type);
            String moduleName = this.getModuleName(type);
            ApiInterface apiInterface = new ApiInterface();
            apiInterface.setPath(apiPrefix);
            if(HttpUtils.isNotEmpty(moduleName)){
                ApiModule module = new ApiModule();
                module.setModuleName(moduleName);
                apiInterface.setModule(module);
            }
            NodeList<BodyDeclaration<?>> members = type.getMembers();
            for (Node node : members) {
                parseOneInterface(node, apiInterface);
            }
        }
    }

    /**
     * Non-method members are ignored. Builds the response mock, name, remark, HTTP method, path,
     * module and parameters, then posts only if the comment yielded a name.
     */
    private void parseOneInterface(Node node, ApiInterface classApiInterface) {
        if (node instanceof MethodDeclaration) {
            ApiInterface apiInterface = new ApiInterface();
            String responseType = ((MethodDeclaration) node).getType().asString();
            ResponseData res = null;
            List<FieldEntity> entityFields = null;
            Matcher m;
            // 处理响应数据对象结构
            if(responseType != null && responseType.length() > 0) {
                // A raw ResponseData gets an ok result with no data and leaves entityFields null,
                // so no field remark is added.
                if("ResponseData".equals(responseType)) {
                    res = ResponseData.ok();
                }else {
                    m = iPagePattern.matcher(responseType);
                    if(m.find()) {
                        // ResponseData<IPage<TestOrderVO>>
                        String resultType = m.group(1);
                        // When resultType has no entry in entityMap, entityFields is null and that
                        // null is what MockUtil receives.
                        entityFields = entityMap.get(resultType);
                        List<JSONObject> records = MockUtil.getMockJSONObjects(entityFields);
                        IPage page = new IPage();
                        page.setRecords(records);
                        // Page and IPage results are both wrapped in the same IPage holder, with
                        // the mock list as its records.
                        res = ResponseData.ok(page);
                    }else {
                        m = pagePattern.matcher(responseType);
                        if(m.find()) {
                            // ResponseData<Page<TestOrderExcelVO>>
                            String resultType = m.group(1);
                            entityFields = entityMap.get(resultType);
                            List<JSONObject> records = MockUtil.getMockJSONObjects(entityFields);
                            IPage page = new IPage();
                            page.setRecords(records);
                            res = ResponseData.ok(page);
                        }else {
                            m = dataPattern.matcher(responseType);
                            if(m.find()) {
                                // ResponseData<AbrasiModel>
                                String resultType = m.group(1);
                                entityFields = entityMap.get(resultType);
                                JSONObject jsonObject = MockUtil.getMockJSONObject(entityFields);
                                res = ResponseData.ok(jsonObject);
                            }
                        }
                    }
                }
                // Unmatched return types such as "String" or "void" leave res null and the
                // response data an empty string.
                apiInterface.setResponseData(res == null ? "" : JSON.toJSONString(res));
            }

            if(res != null) {
                apiInterface.setResponseData(JSONObject.toJSONString(res));
            }
            //从注释中获取接口名称
            Comment comment = node.getComment().orElse(null);
            // A method without a comment gets no name and is therefore dropped by the name check
            // further down.
            if (comment != null) {
                String interfaceName = this.getCommentFirstLine(comment.getContent());
                apiInterface.setInterfaceName(interfaceName);
                String remark = this.getMethodComment(comment.getContent());
                apiInterface.setRemark(remark);
            }
            // Example: a remark "Add order<br />" followed by "<br />" and one "id - integer -
            // 主键<br />" entry per response field.
            if(!CollectionUtils.isEmpty(entityFields)) {
                String remark = apiInterface.getRemark();
                String resultRemark = getResultRemark(entityFields);
                apiInterface.setRemark(remark == null ? resultRemark : remark + "<br />" + resultRemark);
            }
            //获取方法注解
            List<AnnotationExpr> annotations = ((MethodDeclaration) node).getAnnotations();
            //解析请求方式和地址, 模块
            this.parseInterfaceAnnotation(annotations, apiInterface);
            // 直接用类上的模块名
            if(apiGenConfig.getModuleNameAtClass() == 1 && classApiInterface.getModule() != null) {
                // With moduleNameAtClass 1 the class comment's module overrides any @OperateLog
                // title; otherwise only the @OperateLog title sets the module, and a method
                // without it has none.
                apiInterface.setModule(classApiInterface.getModule());
            }

            // Stays null until a non-path parameter appears, which separates "[{}]" (no such
            // parameter) from "[]" (parameters present but none resolved to fields).
            List<FieldEntity> paramEntities = null;
            //遍历一遍，拿参数 和请求路径参数
            List<Node> childs = node.getChildNodes();
            // A method's child nodes include its name, type, annotations and body besides the
            // parameters, so the instanceof test keeps only the parameters.
            for (Node childNode : childs) {
                if(childNode instanceof Parameter) {
                    // Matched on the parameter's source text prefix, so "@PathVariable Long id" is
                    // skipped.
                    if(childNode.toString().startsWith("@PathVariable")) {
                        // 路径参数不处理
                    }else {
                        if(paramEntities == null) {
                            paramEntities = new ArrayList<>();
                        }
                        Parameter parameter = (Parameter) childNode;
                        String paramType = parameter.getType().asString();
                        String paramName = parameter.getName().getIdentifier();
                        parseTypeToJSON(paramEntities, paramType, paramName);
                    }
                }
            }
            apiInterface.setRequestParameter(paramEntities == null ? "[{}]" : JSON.toJSONString(paramEntities));
            apiInterface.setApikey(apiGenConfig.getKey());

            String interfaceName = apiInterface.getInterfaceName();
            // Methods whose comment yields no usable line are neither posted nor counted, even
            // after all the work above.
            if(interfaceName == null || interfaceName.trim().length() == 0) {
                return;
            }

            // 加上类上面的path，组合成最终的path传到后端
            String classRequestPath = classApiInterface.getPath();
            String path = apiInterface.getPath();
            if(path != null && path.trim().length() > 0) {
                // Example: class "/api/order" and method "/list" give "/api/order/list"; class ""
                // and method "list" give "/list"; an empty method path leaves just the class
                // prefix.
                if(!classRequestPath.endsWith("/")) {
                    classRequestPath = classRequestPath + "/";
                }
                if(path.startsWith("/")) {
                    path = path.substring(1);
                }
                apiInterface.setPath(classRequestPath + path);
            }else {
                apiInterface.setPath(classRequestPath);
            }

            System.out.println(apiInterface.getInterfaceName() + "==" + apiInterface.getPath());
            // 提交到后台
            String jsonResult = HttpUtils.post(apiGenConfig.getApiUrl(), JSON.toJSONString(apiInterface));
            if(HttpUtils.isNotEmpty(jsonResult)) {
                // Only a reply whose "status" is 200 counts as synced; an empty reply counts
                // nothing.
                int status = JSONObject.parseObject(jsonResult).getInteger("status");
                if(status == 200) {
                    count++;
                }
            }
        }
    }

    /**
     * Writes one "name - type - description<br />" entry per field, e.g. "id - integer - 主键<br
     * />"; a field without a comment shows "null" as its description, as StringBuilder appends
     * null that way.
     */
    private String getResultRemark(List<FieldEntity> entityFields) {
        StringBuilder sb = new StringBuilder();
        for (FieldEntity fieldEntity : entityFields) {
            sb.append(fieldEntity.getName()).append(" - ").append(fieldEntity.getType()).append(" - ").append(fieldEntity.getDescription()).append("<br />");
        }
        return sb.toString();
    }

    private String getCommentFirstLine(String comment) {
        String[] comments = comment.split("\r?\n");
        for (int i = 0, length = comments.length; i < length; i++) {
            if(comments[i].contains("@param") || comments[i].contains("@return")) {
                continue;
            }
            String line = comments[i]
                    .replaceAll("\\*", "")
                    .trim();
            if(HttpUtils.isNotEmpty(line)) {
                return line;
            }
        }
        return null;
    }

    /**
     * 解析参数对象，生成json串
     */
    private void parseTypeToJSON(List<FieldEntity> paramEntities, String paramType, String paramName) {
        // Both pageNo and pageNum are reported under the name pageNum.
        if("pageNo".equals(paramName) || "pageNum".equals(paramName)) {
            FieldEntity entity = new FieldEntity("pageNum", "0", "integer", "第几页, 默认值1");
            paramEntities.add(entity);
        }else if("pageSize".equals(paramName)) {
            FieldEntity entity = new FieldEntity("pageSize", "0", "integer", "每页数量");
            paramEntities.add(entity);
        }else {
            // Other parameters are looked up by their declared type text, so a generic or fully
            // qualified type finds nothing and contributes no fields.
            List<FieldEntity> entities = entityMap.get(paramType);
            if(CollectionUtils.isEmpty(entities)) {
                return;
            }
            for (FieldEntity entity : entities) {
                String type = entity.getType();
                String name = entity.getName();
                // Only string and integer fields pass, so datetime fields and createBy/updateBy
                // stay out of request parameters; the map's own FieldEntity objects are added
                // here, not copies.
                if(!"string".equals(type) && !"integer".equals(type)) {
                    continue;
                }
                if("createBy".equals(name) || "updateBy".equals(name)) {
                    continue;
                }
                paramEntities.add(entity);
            }
        }
    }

    /**
     * Annotations are matched by simple name only, and a later mapping annotation overwrites the
     * method and path set by an earlier one.
     */
    private void parseInterfaceAnnotation(List<AnnotationExpr> annotations, ApiInterface apiInterface) {
        for (AnnotationExpr annotation: annotations) {
            String annotationName = annotation.getName().getIdentifier();
            if("OperateLog".equals(annotationName)) {
                List<Node> childs = annotation.getChildNodes();
                for (Node node : childs) {
                    if(node instanceof MemberValuePair) {
                        MemberValuePair pair = (MemberValuePair) node;
                        String name = pair.getName().getIdentifier();
                        if("title".equals(name)) {
                            ApiModule module = new ApiModule();
                            module.setModuleName(pair.getValue().asStringLiteralExpr().getValue());
                            apiInterface.setModule(module);
                            break;
                        }
                    }
                }
            }else if("GetMapping".equals(annotationName) || "RequestMapping".equals(annotationName) ||
                    "PostMapping".equals(annotationName) || "PutMapping".equals(annotationName)
                    || "DeleteMapping".equals(annotationName)) {
                // RequestMapping falls into getMethod's default branch and so becomes GET.
                String method = getMethod(annotationName);
                apiInterface.setMethod(method);
                String param = "";
                try {
                    // A marker annotation such as @GetMapping with no arguments matches neither
                    // branch and leaves the path empty.
                    if (annotation instanceof SingleMemberAnnotationExpr) {
                        // 单一注解的情况，如: @SomeAnnotation("value")
                        param = ((SingleMemberAnnotationExpr) annotation).getMemberValue().asStringLiteralExpr().asString();
                    } else if (annotation instanceof NormalAnnotationExpr) {
                        // 完整注解的情况，如: @Embedded(tableName = "t_match")
                        Expression expression = ((NormalAnnotationExpr) annotation).getPairs().get(0).getValue();
                        // Only the first pair is read, whatever its name: @PostMapping(value =
                        // "/add") gives "/add", while an array value is kept as source text such
                        // as {"/a", "/b"}.
                        if (expression instanceof StringLiteralExpr) {
                            param = expression.asStringLiteralExpr().getValue();
                        }else if(expression instanceof ArrayInitializerExpr) {
                            param = expression.asArrayInitializerExpr().toString();
                        }
                    }
                } catch (Exception e) {
                    // Parse failures are printed and the path stays the empty string.
                    e.printStackTrace();
                }
                apiInterface.setPath(param);
            }
        }
    }

    /**
     * Only the three named mappings are told apart; GetMapping, RequestMapping and any other name
     * return GET.
     */
    private String getMethod(String annotationName) {
        if("PostMapping".equals(annotationName)) {
            return "POST";
        }else if("PutMapping".equals(annotationName)) {
            return "PUT";
        }else if("DeleteMapping".equals(annotationName)) {
            return "DELETE";
        }else {
            return "GET";
        }
    }

    /**
     * Filters lines like getCommentFirstLine but keeps every line with a trailing "<br />", so
     * "Add order" and "Needs login" become "Add order<br />Needs login<br />", and the remark
     * repeats the interface name.
     */
    private String getMethodComment(String comment) {
        String[] comments = comment.split("\r?\n");
        StringBuilder sb = new StringBuilder();
        for (int i = 0, length = comments.length; i < length; i++) {
            if(comments[i].contains("@param") || comments[i].contains("@return")) {
                continue;
            }
            String line = comments[i].replaceAll("\\*", "").trim();
            if(HttpUtils.isNotEmpty(line)) {
                sb.append(line).append("<br />");
            }
        }
        return sb.toString();
    }

    /**
     * Returns the first class-comment line still non-empty after removing asterisks, "<p>",
     * "system" and the other literal in the replace chain; e.g. lines "<p>" then "订单 前端控制器" yield
     * "订单". Removal also works inside words, so "subsystem" becomes "sub".
     */
    private String getModuleName(TypeDeclaration<?> type) {
        Comment comment = type.getComment().orElse(null);
        if (comment != null) {
            String content = comment.getContent();
            String[] comments = content.split("\r?\n");
            for (int i = 0, length = comments.length; i < length; i++) {
                String line = comments[i].replaceAll("\\*", "")
                        .replaceAll("<p>", "").replaceAll("前端控制器", "")
                        .replaceAll("system", "").trim();
                if(HttpUtils.isNotEmpty(line)) {
                    return line;
                }
            }
        }
        return null;
    }

    private String getApiPrefix(TypeDeclaration<?> type) {
        NodeList<AnnotationExpr> annotations = type.getAnnotations();
        for (int i = 0, size = annotations.size(); i < size; i++) {
            AnnotationExpr annotationExpr = annotations.get(i);
            if (annotationExpr instanceof SingleMemberAnnotationExpr) {
                SingleMemberAnnotationExpr annotation = (SingleMemberAnnotationExpr) annotationExpr;
                String name = annotation.getName().toString();
                if ("RequestMapping".equals(name)) {
                    StringLiteralExpr expression = (StringLiteralExpr) annotation.getMemberValue();
                    return expression.getValue();
                }
            }
        }
        return "";
    }

    private boolean isDbField(FieldDeclaration fieldDeclaration) {
        NodeList<AnnotationExpr> annotations = fieldDeclaration.getAnnotations();
        for (int i = 0, size = annotations.size(); i < size; i++) {
            AnnotationExpr annotationExpr = annotations.get(i);
            String str = annotationExpr.toString();
            if(str.startsWith("@TableField(exist")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Compares the declared type text ignoring case: String becomes string, Integer and Long
     * become integer, LocalDateTime becomes datetime, and anything else, including int, Date or
     * generics, returns null so the field is dropped.
     */
    private String getType(String type) {
        if("string".equalsIgnoreCase(type)) {
            return "string";
        }else if("integer".equalsIgnoreCase(type) || "long".equalsIgnoreCase(type)) {
            return "integer";
        }else if("LocalDateTime".equalsIgnoreCase(type)) {
            return "datetime";
        }else {
            return null;
        }
    }

}
