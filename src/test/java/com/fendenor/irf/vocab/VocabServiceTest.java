/*
 * Starts the vocabulary service from its Spring XML on a free port and drives its routes with
 * java.net.http, checking status codes and JSON bodies. start() builds one temporary tree for the
 * whole class: copied vocabularies under vocab, one screen (ACCOUNT) and one query (ACCOUNTS)
 * under models, and three system properties naming the port and folders, all set before the
 * context is created. Because the context and the vocabulary folder are shared, the create and
 * update test's writes to vocabulary-holdings.json stay in place for any test that runs after it.
 * The helpers send JSON, assert a 200 or an error status, and turn arrays into lists of one string
 * field.
 */
package com.fendenor.irf.vocab;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fendenor.vocab.VocabularyLoaderTest;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Each action of the service over HTTP, through the service's own Spring XML context.
 */
class VocabServiceTest {
    /**
     * Appended to each path; tests that need more parameters add them after it with "&".
     */
    private static final String DOMAIN = "?domainId=holdings";
    /**
     * One GET fetchAccounts whose Accounts response holds accountId, page_size and an items array
     * of inline objects; the microservice test expects swaggerOnly, from those inline objects, as
     * the only field issue.
     */
    private static final String SWAGGER = """
            {"swagger": "2.0", "info": {"title": "t", "version": "1"},
             "paths": {"/holdings/accounts": {"get": {"operationId": "fetchAccounts",
               "responses": {"200": {"description": "ok", "schema": {"$ref": "#/definitions/Accounts"}}}}}},
             "definitions": {"Accounts": {"type": "object", "properties": {
               "accountId": {"type": "string"}, "page_size": {"type": "integer"},
               "items": {"type": "array", "items": {"type": "object", "properties": {"swaggerOnly": {"type": "string"}}}}}}}}
            """;
    /**
     * A POST whose request body is a $ref to Request and whose 201 response is an inline schema,
     * so fields come from both sides: requestOnly and responseOnly are expected, accountId is not.
     */
    private static final String OPEN_API = """
            {"openapi": "3.0.1", "info": {"title": "t", "version": "1"},
             "paths": {"/holdings/accounts": {"post": {"operationId": "fetchAccounts",
               "requestBody": {"content": {"application/json": {"schema": {"$ref": "#/components/schemas/Request"}}}},
               "responses": {"201": {"description": "ok", "content": {"application/json": {"schema":
                 {"type": "object", "properties": {"accountId": {"type": "string"}, "responseOnly": {"type": "string"}}}}}}}}}},
             "components": {"schemas": {"Request": {"type": "object", "properties": {"requestOnly": {"type": "string"}}}}}}
            """;

    @TempDir
    static Path folder;
    private static ClassPathXmlApplicationContext context;
    private static String base;
    private static final HttpClient client = HttpClient.newHttpClient();

    @BeforeAll
    static void start() throws IOException {
        Path vocab = Files.createDirectories(folder.resolve("vocab"));
        // The vocab subfolder and the models tree sit side by side under the one temporary root.
        VocabularyLoaderTest.copyVocabularies(vocab);
        Files.createDirectories(folder.resolve("models/screens"));
        Files.createDirectories(folder.resolve("models/queries"));
        // accountId is a known property and foo is not, so the screen check reports only foo.
        Files.writeString(folder.resolve("models/screens/ACCOUNT.json"),
                "{\"fields\": [{\"label\": \"accountId\"}, {\"label\": \"foo\"}]}");
        // Column 2, bogus, has an unknown label and no dataType and yields two issues, and the
        // selection colour a third; the column numbered "" (hidden) yields none, which is why the
        // query test counts exactly three.
        Files.writeString(folder.resolve("models/queries/ACCOUNTS.json"),
                "{\"columns\": [{\"columnNumber\": \"1\", \"label\": \"accountId\", \"dataType\": \"string\"},"
                        + " {\"columnNumber\": \"2\", \"label\": \"bogus\"}, {\"columnNumber\": \"\", \"label\": \"hidden\"}],"
                        + " \"selections\": [{\"selectionLabel\": \"status\"}, {\"selectionLabel\": \"colour\"}]}");
        int port;
        // Binding port 0 lets the system choose a free port; the socket is closed at once so the
        // service can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Set before the context is created, and cleared in stop() so they do not carry over to
        // later test classes in the same JVM.
        System.setProperty("vocab.port", String.valueOf(port));
        System.setProperty("vocab.basePath", vocab.toString());
        System.setProperty("vocab.models", folder.resolve("models").toString());
        // Creating the context starts the service; requests are sent only after this returns.
        context = new ClassPathXmlApplicationContext("META-INF/spring/vocab-service.xml");
        base = "http://localhost:" + port + "/v1.0.0/meta/vocabulary";
    }

    @AfterAll
    static void stop() {
        context.close();
        System.clearProperty("vocab.port");
        System.clearProperty("vocab.basePath");
        System.clearProperty("vocab.models");
    }

    private static HttpResponse<String> call(String method, String path, String body) throws Exception {
        // Content-Type is always JSON; a null body becomes an empty publisher, and method() lets
        // POST and PUT carry a body through the same call.
        HttpRequest request = HttpRequest.newBuilder(URI.create(base + path))
                .header("Content-Type", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .build();
        return client.send(request, HttpResponse.BodyHandlers.ofString());
    }

    private static JSONObject get(String path) throws Exception {
        HttpResponse<String> response = call("GET", path, null);
        // The body is the assertion message, so a wrong status shows the service's reply.
        assertEquals(200, response.statusCode(), response.body());
        return new JSONObject(response.body());
    }

    private static void assertError(HttpResponse<String> response, int status, String message) {
        assertEquals(status, response.statusCode());
        // Errors are expected in the {"error": {"msg": ...}} shape that
        // CamelResponseHelper.createErrorResponse builds.
        assertEquals(message, new JSONObject(response.body()).getJSONObject("error").getString("msg"));
    }

    private static List<String> values(JSONArray array, String name) {
        List<String> values = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            // Throws if an element is not an object or has no value under that name, which fails
            // the test.
            values.add(array.getJSONObject(i).getString(name));
        }
        return values;
    }

    @Test
    void entriesOfTheDomainOrSharingATerm() throws Exception {
        assertTrue(values(get("/entries" + DOMAIN).getJSONArray("entries"), "key").contains("accountBalance"));
        // The search term Accounts yields exactly the entry account under vocabArray.
        assertEquals(List.of("account"), values(get("/entries" + DOMAIN + "&search=Accounts").getJSONArray("vocabArray"), "key"));
        // No match is answered with the bare body "{}"; the status is not checked here.
        assertEquals("{}", call("GET", "/entries" + DOMAIN + "&search=nothing", null).body());
    }

    @Test
    void getEntryOrNotFound() throws Exception {
        // Looking up the plural statuses returns the entry status.
        assertEquals(List.of("status"), values(get("/entries/statuses" + DOMAIN).getJSONArray("vocabArray"), "key"));
        // A missing entry is a 404 with this coded message, the same as for a missing resource
        // below.
        assertError(call("GET", "/entries/nothing" + DOMAIN, null), 404, "VP-003,Entry not found");
    }

    @Test
    void resourceWithItsProperties() throws Exception {
        JSONObject response = get("/resources/account" + DOMAIN);
        assertEquals(List.of("account"), values(response.getJSONObject("resource").getJSONArray("vocabArray"), "key"));
        assertEquals(List.of("accountId", "status"), values(response.getJSONArray("properties"), "key"));
        assertError(call("GET", "/resources/nothing" + DOMAIN, null), 404, "VP-003,Entry not found");
    }

    @Test
    void createAndUpdateRewriteTheVocabulary() throws Exception {
        Path file = folder.resolve("vocab/vocabulary-holdings.json");
        // Entries are posted wrapped in a "body" object; success is answered with a msg inside
        // "body", and the domain file is already rewritten when the reply arrives.
        HttpResponse<String> created = call("POST", "/entries" + DOMAIN,
                "{\"body\": {\"key\": \"position\", \"plural\": \"positions\", \"entryType\": \"word\", \"domain\": \"holdings\"}}");
        assertEquals(200, created.statusCode(), created.body());
        assertEquals("position added to domain holdings", new JSONObject(created.body()).getJSONObject("body").getString("msg"));
        assertTrue(Files.readString(file).contains("\"positions\""));

        // ACCOUNT collides with the stored key account despite the case difference, and the reply
        // names the stored key.
        assertError(call("POST", "/entries" + DOMAIN, "{\"body\": {\"key\": \"ACCOUNT\", \"plural\": \"x\", \"domain\": \"holdings\"}}"),
                400, "Item already exists as: account");
        // Without a plural the create is refused with 400 even though domain is also absent; the
        // plural message is the one returned.
        assertError(call("POST", "/entries" + DOMAIN, "{\"body\": {\"key\": \"trade\", \"entryType\": \"word\"}}"),
                400, "Entry plural must be defined");

        // Relies on the create above having stored position; the new plural replaces the old one
        // in the file rather than sitting beside it.
        HttpResponse<String> updated = call("PUT", "/entries" + DOMAIN,
                "{\"body\": {\"key\": \"position\", \"plural\": \"positionen\", \"entryType\": \"word\", \"domain\": \"holdings\"}}");
        assertEquals(200, updated.statusCode(), updated.body());
        assertTrue(Files.readString(file).contains("\"positionen\""));
        assertTrue(!Files.readString(file).contains("\"positions\""));
        assertError(call("PUT", "/entries" + DOMAIN, "{\"body\": {\"key\": \"trade\", \"plural\": \"trades\"}}"),
                404, "Item does not exists: trade");
    }

    @Test
    void referencesAreTheServiceEndpointsNamingTheTarget() throws Exception {
        JSONObject response = get("/references/entries" + DOMAIN);
        // The count is four: the GET, POST and PUT on /entries and the GET on /entries/{entryId}.
        assertEquals(4, response.getJSONObject("header").getInt("endPointCount"));
        List<String> endpoints = new ArrayList<>();
        for (Object api : response.getJSONArray("body")) {
            endpoints.add(((JSONObject) api).getString("method") + " " + ((JSONObject) api).getString("uri"));
        }
        // uri is the decoded REST path, in the form EndpointFilter.getURLFromEndPoint produces, so
        // the parameter appears as {entryId} rather than percent-encoded.
        assertTrue(endpoints.containsAll(List.of("GET /v1.0.0/meta/vocabulary/entries", "POST /v1.0.0/meta/vocabulary/entries",
                "PUT /v1.0.0/meta/vocabulary/entries", "GET /v1.0.0/meta/vocabulary/entries/{entryId}")), endpoints.toString());
    }

    @Test
    void inventoryIsCheckedPathByPath() throws Exception {
        // Six paths in input order: a query-backed path, its exact duplicate backed by two
        // screens, two Activity paths that differ in whether status is a URL argument, a
        // Microservice path that repeats one of this service's own routes, and a path whose
        // resources are null.
        String inventory = """
                {"version": "v1.0.0", "paths": [
                 {"operationId": "getAccounts", "method": "GET", "url": "/holdings/accounts",
                  "resources": [{"key": "ACCOUNTS", "resourceType": "Query", "selections": [{"field": "STATUS", "param": "status"}]}]},
                 {"operationId": "getAccounts", "method": "GET", "url": "/holdings/accounts",
                  "resources": [{"key": "ACCOUNT", "resourceType": "Screen"}, {"key": "NONE", "resourceType": "Screen"}]},
                 {"operationId": "fetchStatuses", "method": "PUT", "url": "/holdings/accounts/{accountId}/statuses",
                  "resources": [{"key": "A", "resourceType": "Activity", "selections": [{"field": "status", "param": "status"}]}]},
                 {"operationId": "getAccountStatus", "method": "PUT", "url": "/holdings/accounts/{status}",
                  "resources": [{"key": "A", "resourceType": "Activity", "selections": [{"field": "status", "param": "status"}]}]},
                 {"operationId": "fetchEntries", "method": "GET", "url": "/meta/vocabulary/entries", "unknownField": 1,
                  "resources": [{"key": "S", "resourceType": "Microservice"}]},
                 {"operationId": "getPortfolios", "method": "GET", "url": "/holdings/portfolios", "resources": null}]}
                """;
        HttpResponse<String> response = call("POST", "/validation/inventory" + DOMAIN + "&companyId=GB0010001", inventory);
        assertEquals(200, response.statusCode(), response.body());
        JSONArray operations = new JSONObject(response.body()).getJSONArray("body");
        // One result per input path, in input order, with duplicates kept; the null resources of
        // getPortfolios still yield an entry.
        assertEquals(List.of("getAccounts", "getAccounts", "fetchStatuses", "getAccountStatus", "fetchEntries", "getPortfolios"),
                values(operations, "operation"));
        // The query resource ACCOUNTS is checked against its definition file, giving bogus twice
        // (name and data type) and colour; the selection field STATUS raises nothing.
        assertEquals(List.of("bogus", "bogus", "colour"), values(operations.getJSONObject(0).getJSONArray("errors"), "key"));
        // Only the second occurrence of a url or operation is flagged; the ACCOUNT screen adds foo
        // and the unknown screen NONE is reported as missing.
        assertEquals(List.of("/holdings/accounts", "getAccounts", "foo", "NONE"),
                values(operations.getJSONObject(1).getJSONArray("errors"), "key"));
        // This duplicate-url message ends with a period; the one for the Microservice path below
        // does not.
        assertEquals(List.of("Duplicate url, url must be unique.", "Duplicate operation. Operations must be unique.",
                "not a valid property", "Missing screen"), values(operations.getJSONObject(1).getJSONArray("errors"), "message"));
        JSONArray fetch = operations.getJSONObject(2).getJSONArray("errors");
        // fetch is reported as the operation verb and the selection status with cause selection;
        // this URL's only argument is accountId.
        assertEquals(List.of("fetch", "status"), values(fetch, "key"));
        assertEquals(List.of("operation", "selection"), values(fetch, "cause"));
        // Here status is the URL argument and the verb is get, and nothing is reported.
        assertEquals(0, operations.getJSONObject(3).getJSONArray("errors").length());
        // the running service already serves GET /v1.0.0/meta/vocabulary/entries; a Microservice path
        // has no operation verb to check
        assertEquals(List.of("Duplicate url, url must be unique", "not a valid domain", "not a valid resource"),
                values(operations.getJSONObject(4).getJSONArray("errors"), "message"));
    }

    @Test
    void unreadableBodiesAreAnsweredWithErrors() throws Exception {
        // The routes fail differently on bad bodies: input answers 400, inventory answers 404
        // "Missing inventory", and microservice answers 400 for a swagger given as an empty object
        // with inventory "{}".
        assertEquals(400, call("POST", "/validation/input" + DOMAIN, "not json").statusCode());
        assertError(call("POST", "/validation/inventory" + DOMAIN, "not json"), 404, "Missing inventory");
        assertEquals(400, call("POST", "/validation/microservice" + DOMAIN, "{\"swagger\": {}, \"inventory\": \"{}\"}").statusCode());
    }

    @Test
    void inputPayloadFieldsAreVocabularyProperties() throws Exception {
        JSONObject failed = new JSONObject(call("POST", "/validation/input" + DOMAIN,
                "{\"body\": {\"accountId\": \"1\", \"nested\": {\"bad_name\": 1, \"status\": \"x\"}, \"list\": [{\"bad_name\": 2}]}}").body());
        assertEquals("failure", failed.getJSONObject("header").getString("status"));
        // bad_name appears twice, once nested and once inside an array element, yet errorCount is
        // 1 and the key is listed once.
        assertEquals(1, failed.getJSONObject("header").getInt("errorCount"));
        assertEquals(List.of("bad_name"), values(failed.getJSONArray("errors"), "key"));

        // A payload sent without the "body" wrapper also comes back as success.
        JSONObject passed = new JSONObject(call("POST", "/validation/input" + DOMAIN, "{\"accountId\": \"1\"}").body());
        assertEquals("success", passed.getJSONObject("header").getString("status"));
    }

    @Test
    void microserviceMergesResourceAndFieldIssues() throws Exception {
        String inventory = "{\"version\": \"v1\", \"paths\": [{\"operationId\": \"fetchAccounts\", \"method\": \"GET\","
                + " \"url\": \"/holdings/accounts\", \"resources\": [{\"key\": \"Q\", \"resourceType\": \"Activity\"}]}]}";
        // Both formats give fetch from the operation check first; the field issues follow,
        // swaggerOnly for Swagger and requestOnly before responseOnly for OpenAPI.
        assertEquals(List.of("fetch", "swaggerOnly"), microserviceIssues(SWAGGER, inventory));
        assertEquals(List.of("fetch", "requestOnly", "responseOnly"), microserviceIssues(OPEN_API, inventory));

        JSONObject body = new JSONObject().put("inventory", inventory);
        // Leaving swagger out is a 404, not the 400 given for a swagger value of the wrong kind.
        assertError(call("POST", "/validation/microservice" + DOMAIN, body.toString()), 404, "Missing/Invalid Swagger");
    }

    private static List<String> microserviceIssues(String swagger, String inventory) throws Exception {
        // swagger and inventory are both sent as JSON strings inside the request body.
        JSONObject body = new JSONObject().put("swagger", swagger).put("inventory", inventory);
        HttpResponse<String> response = call("POST", "/validation/microservice" + DOMAIN, body.toString());
        assertEquals(200, response.statusCode(), response.body());
        JSONObject operation = new JSONObject(response.body()).getJSONArray("body").getJSONObject(0);
        return values(operation.getJSONArray("errors"), "key");
    }

    @Test
    void queryAndScreenDefinitionsAreCheckedLabelByLabel() throws Exception {
        JSONObject query = get("/validation/queries/ACCOUNTS" + DOMAIN + "&companyId=GB0010001");
        assertEquals(3, query.getJSONObject("header").getInt("errorCount"));
        assertEquals(List.of("invalid column name", "data type must be set", "invalid selection field name"),
                values(query.getJSONArray("errors"), "message"));
        // An unknown query or screen key is answered with 404 and a message naming which kind is
        // missing.
        assertError(call("GET", "/validation/queries/NONE" + DOMAIN, null), 404, "Missing query");

        JSONObject screen = get("/validation/screens/ACCOUNT" + DOMAIN);
        assertEquals(List.of("foo"), values(screen.getJSONArray("errors"), "key"));
        assertError(call("GET", "/validation/screens/NONE" + DOMAIN, null), 404, "Missing screen");
    }

    @Test
    void requestWithoutDomainIsAnswered() throws Exception {
        // Without domainId the reply is still 200, since get asserts it, and the error sits in the
        // body, unlike the 4xx errors elsewhere.
        assertEquals("VP-001,domainId not set", get("/entries").getJSONObject("error").getString("msg"));
    }
}
