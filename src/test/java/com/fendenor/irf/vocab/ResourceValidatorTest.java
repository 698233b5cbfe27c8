/*
 * Unit tests of ResourceValidator's static checks against the copied sample vocabularies, run
 * without any Spring or Camel context. Each test gets a fresh temporary folder, copies the
 * vocabularies into it and points the shared VocabularyLoader at it, then calls validateURL,
 * validateProperty, validateType, validateOperation or the Swagger and OpenAPI field walkers. Most
 * assertions compare issue keys in order, so they fix which words are flagged and in what
 * sequence.
 */
package com.fendenor.irf.vocab;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.fendenor.vocab.VocabularyLoader;
import com.fendenor.vocab.VocabularyLoaderTest;

import io.swagger.parser.SwaggerParser;
import io.swagger.v3.parser.OpenAPIV3Parser;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ResourceValidatorTest {
    private static final String DOMAIN = "holdings";

    @TempDir
    Path folder;

    @BeforeEach
    void setUp() throws IOException {
        VocabularyLoaderTest.copyVocabularies(folder);
        // Must follow the copy: the loader is a single shared instance, so each test re-points it
        // to its own folder before any lookup.
        VocabularyLoader.getInstance().setBasePath(folder.toString());
    }

    private static List<String> keys(List<Issue> issues) {
        return issues.stream().map(Issue::getKey).collect(Collectors.toList());
    }

    private static List<String> urlIssues(String url) {
        // The first argument is passed as null and the second runs the method, "/v1" and the url
        // together, for example "GET/v1/holdings/accounts/A-1".
        return keys(ResourceValidator.validateURL(null, "GET/v1" + url, url, DOMAIN));
    }

    @Test
    void urlWordsAreCheckedByPosition() {
        // a word that is not in the vocabulary may follow a collection as its id
        assertEquals(List.of(), urlIssues("/holdings/accounts/A-1"));
        // With the singular account before it, the same unknown word is reported.
        assertEquals(List.of("A-1"), urlIssues("/holdings/account/A-1"));
        // without a leading slash the domain is the first word; path parameters are properties
        assertEquals(List.of("accountIdx"), urlIssues("holdings/accounts/{accountIdx}"));
        assertEquals(List.of("account"), urlIssues("/account/balances"));
    }

    @Test
    void wordOfAnotherTypeSuggestsThatType() {
        assertEquals("not a valid property. Use resource instead", ResourceValidator.validateProperty("account", DOMAIN).getMessage());
        // The suggestion is added only when the word exists with another type; an unknown word
        // gets the bare message.
        assertEquals("not a valid property", ResourceValidator.validateProperty("colour", DOMAIN).getMessage());
        // a subresource is a resource
        assertNull(ResourceValidator.validateType("balances", DOMAIN, "resource"));
    }

    @Test
    void operationVerbIsItsFirstCamelCaseWord() {
        List<Issue> issues = new ArrayList<>();
        ResourceValidator.validateOperation("getAccountBalances", DOMAIN, issues);
        assertEquals(List.of(), keys(issues));
        ResourceValidator.validateOperation("accountGet", DOMAIN, issues);
        // The list is shared with the first call, which added nothing, so this call's only issue
        // sits at index 0; accountGet starts with account, which fails as the operation verb.
        assertEquals(List.of("account"), keys(issues));
        assertEquals("operation", issues.get(0).getCause());
    }

    @Test
    void swaggerFieldsOfArraysRecursiveModelsAndResponsesWithoutSchema() {
        String swagger = """
                {"swagger": "2.0", "info": {"title": "t", "version": "1"},
                 "paths": {"/holdings/accounts": {"get": {"operationId": "getAccounts", "responses": {
                   "200": {"description": "ok", "schema": {"$ref": "#/definitions/Accounts"}}, "201": {"description": "none"}}}}},
                 "definitions": {"Accounts": {"type": "array", "items": {"$ref": "#/definitions/Account"}},
                   "Account": {"type": "object", "properties": {"accountId": {"type": "string"}, "colour": {"type": "string"},
                     "parent": {"$ref": "#/definitions/Account"}, "tags": {"type": "array", "items": {"type": "string"}}}}}}
                """;
        // The walker follows the array definition to Account and its array of strings, must end on
        // the self-reference through parent, and skips the 201 response that has no schema; the
        // result is keyed by operationId, and only colour and tags are reported, in that order.
        assertEquals(List.of("colour", "tags"), keys(ResourceValidator.validateFieldsUsingSwagger(
                new SwaggerParser().parse(swagger), DOMAIN).get("getAccounts")));
    }

    @Test
    void openApiFieldsOfInlineMembersBooleanMapsRecursiveSchemasAndResponsesWithoutContent() {
        String openApi = """
                {"openapi": "3.0.1", "info": {"title": "t", "version": "1"},
                 "paths": {"/holdings/accounts": {"get": {"operationId": "getAccounts", "responses": {
                   "200": {"description": "ok", "content": {"application/json": {"schema": {"$ref": "#/components/schemas/Account"}}}},
                   "201": {"description": "none"}}}}},
                 "components": {"schemas": {"Account": {"type": "object", "properties": {"accountId": {"type": "string"},
                   "parent": {"$ref": "#/components/schemas/Account"},
                   "extra": {"allOf": [{"type": "object", "properties": {"colour": {"type": "string"}}}]},
                   "labels": {"type": "object", "additionalProperties": true}}}}}}
                """;
        // colour is found inside the inline allOf member of extra, and labels is a map whose
        // additionalProperties is the boolean true; the self-referencing parent and the 201
        // response without content must not break the walk.
        assertEquals(List.of("colour", "labels"), keys(ResourceValidator.validateFieldsUsingOpenApi(
                new OpenAPIV3Parser().readContents(openApi, null, null).getOpenAPI(), DOMAIN).get("getAccounts")));
    }
}
