/*
 * Checks API definitions against a domain vocabulary and collects Issue objects for names that do
 * not fit it. Screen, query, URL and operation checks rest on validateType, which looks a word up
 * in VocabularyLoader and compares the matching entries' key, plural and entry type.
 * validateInventory drives those checks over each path of an inventory, while
 * validateFieldsUsingSwagger and validateFieldsUsingOpenApi first walk a Swagger 2 or OpenAPI 3
 * document's schemas into a flat list of field names and then check each one as a property. Issues
 * pass through addIssue, which drops nulls and tags each issue with a cause. URL checks share a
 * static list of already deployed REST URLs, built on the first call that has an application
 * context and reused by later calls.
 */
package com.fendenor.irf.vocab;

import com.fendenor.irf.config.ApplicationContextProvider;
import com.fendenor.irf.core.services.EndpointFilter;
import com.fendenor.irf.inventory.model.Inventory;
import com.fendenor.irf.inventory.model.Path;
import com.fendenor.irf.inventory.model.QuerySelection;
import com.fendenor.irf.inventory.model.Resource;
import com.fendenor.irf.inventory.query.ColumnModel;
import com.fendenor.irf.inventory.query.EnquiryModel;
import com.fendenor.irf.inventory.query.SelectionModel;
import com.fendenor.irf.inventory.screen.FieldModel;
import com.fendenor.irf.inventory.screen.VersionModel;
import com.fendenor.irf.logging.Logger;
import com.fendenor.irf.logging.LoggerFactory;
import com.fendenor.irf.model.ModelFactory;
import com.fendenor.irf.model.RequestContext;
import com.fendenor.irf.util.URLHelper;
import com.fendenor.vocab.VocabularyArray;
import com.fendenor.vocab.VocabularyEntry;
import com.fendenor.vocab.VocabularyLoader;

import io.swagger.models.ArrayModel;
import io.swagger.models.Model;
import io.swagger.models.ModelImpl;
import io.swagger.models.Operation;
import io.swagger.models.Response;
import io.swagger.models.Swagger;
import io.swagger.models.properties.ArrayProperty;
import io.swagger.models.properties.ObjectProperty;
import io.swagger.models.properties.Property;
import io.swagger.models.properties.RefProperty;
import io.swagger.v3.oas.models.Components;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.PathItem;
import io.swagger.v3.oas.models.media.ArraySchema;
import io.swagger.v3.oas.models.media.ComposedSchema;
import io.swagger.v3.oas.models.media.MapSchema;
import io.swagger.v3.oas.models.media.MediaType;
import io.swagger.v3.oas.models.media.ObjectSchema;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.parameters.RequestBody;
import io.swagger.v3.oas.models.responses.ApiResponse;
import io.swagger.v3.oas.models.responses.ApiResponses;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.camel.CamelContext;
import org.apache.camel.Endpoint;
import org.springframework.context.ApplicationContext;

/**
 * Holds only static members, so callers use it without an instance; the uris cache is the only
 * state any method changes.
 */
public class ResourceValidator {

    private static Logger logger = LoggerFactory.getLogger(ResourceValidator.class);
    /**
     * Paging, audit and timing names that the field walkers leave out of the lists they build, so
     * these names never reach the vocabulary check.
     */
    private static String[] allowedNames = {"page_size", "page_start", "page_token", "total_size", "audit", "T24_time",
            "parse_time", "responseParse_time", "requestParse_time"};
    /**
     * Prefixes of local OpenAPI references; getFieldsInOpenApi(String) finds them with contains
     * and cuts their length off the reference to get the component name, e.g.
     * "#/components/schemas/Customer" gives "Customer".
     */
    private static String openApiSchema = "#/components/schemas/";
    private static String openApiResponse = "#/components/responses/";
    /**
     * Method-plus-URL strings of the REST endpoints running in service Camel contexts. validateURL
     * fills it only while it is empty and a provider is given, and this class only adds to it, so
     * the list built on the first such call serves every later call.
     */
    private static List<String> uris =  new ArrayList<>();


    /**
     * Validates if each field label of a screen is a valid property
     */
    public static List<Issue> validateScreen(VersionModel screenModel, String domainId) {
        // Each field label is looked up as a property; labels that pass give null and addIssue
        // drops them, so an empty result means each label is known. A screen with no fields also
        // yields an empty list, while a null model yields a single issue keyed "key".
        List<Issue> issues = new ArrayList<>();
        if (screenModel != null) {

            if (screenModel.getFields() != null && screenModel.getFields().size() != 0) {
                Issue issue;
                for (FieldModel field : screenModel.getFields()) {
                    issue = validateProperty(field.getLabel(), domainId);
                    addIssue(issues, issue, "");
                }
            }
        } else {
            Issue issue = new Issue("key", "No model defined");
            addIssue(issues, issue, "");
        }
        return issues;
    }

    /**
     * Validates if the column and selection labels of a query are valid properties
     */
    public static List<Issue> validateQuery(EnquiryModel queryModel, String domainId) {
        List<Issue> issues = new ArrayList<>();
        Issue issue;
        if (queryModel == null) {
            issue = new Issue("error", "missing ENQUIRY");
            addIssue(issues, issue, "");
            return issues;
        }
        // Only columns whose column number is non-empty are checked; for those, a failed label
        // keeps its key but gets the message "invalid column name" in place of validateType's, and
        // a null or empty data type adds a second issue keyed by the label.
        for (ColumnModel column : queryModel.getColumns()) {
            if (!column.getColumnNumber().isEmpty()) {
                issue = validateProperty(column.getLabel(), domainId);
                if (issue != null) {
                    issue = new Issue(issue.getKey(), "invalid column name");
                }
                addIssue(issues, issue, "");
                if (column.getDataType() == null || column.getDataType().isEmpty()) {
                    Issue issue2 = new Issue(column.getLabel(), "data type must be set");
                    addIssue(issues, issue2, "");
                }
            }
        }

        // Every selection label is checked, with no filter, and a failure is reworded the same way
        // as for columns.
        for (SelectionModel field : queryModel.getSelections()) {
            issue = validateProperty(field.getSelectionLabel(), domainId);
            if (issue != null) {
                issue = new Issue(issue.getKey(), "invalid selection field name");
            }
            addIssue(issues, issue, "");
        }
        return issues;
    }

    /**
     * Validates if the word is a valid property
     */
    public static Issue validateProperty(String property, String domainId) {

        return validateType(property, domainId, "property");

    }

    /**
     * Validates if the word is a vocabulary entry of the given type
     */
    public static Issue validateType(String property, String domainId, String type) {

        // The lookup gives null when the domain has no entry for the word, which yields "not a
        // valid <type>" at once.
        VocabularyArray entryArray = VocabularyLoader.getInstance().searchArray(domainId, property);
        if (entryArray == null) {
            return new Issue(property, "not a valid " + type);
        }
        boolean isAvailable = false;
        String otherType = "";
        // Entries are examined in order: an entry whose key and plural both differ from the word,
        // ignoring case, ends the check with a hint to use that key; a matching entry of the asked
        // type ends it with no issue, and for "resource" a "subresource" entry also counts. A
        // matching entry of another type only records that type and the loop moves on. For
        // example, "Customers" asked as "resource" against an entry keyed "customer" with plural
        // "customers" and type "resource" passes.
        for (VocabularyEntry entry : entryArray.getVocabArray()) {

            if (!entry.getKey().toLowerCase().equals(property.toLowerCase()) && !entry.getPlural().toLowerCase()
                                                                                      .equals(property.toLowerCase())) {
                return new Issue(property, "invalid " + " " + type + ". Use " + entry.getKey());
            } else if ((type.equals("resource") && (entry.getEntryType().equals("resource") || entry.getEntryType()
                                                                                                   .equals(
                                                                                                           "subresource")))) {
                isAvailable = true;
                return null;
            } else if (entry.getEntryType().equals(type)) {
                isAvailable = true;
                return null;

            } else {
                otherType = entry.getEntryType();
                isAvailable = false;
            }
        }
        // Reached only when no entry matched the asked type; the hint names the type of the last
        // matching entry seen. An empty entry array also ends here.
        if (!isAvailable) {
            return new Issue(property, "not a valid " + type + ". Use " + otherType + " instead");

        }
        return null;
    }

    /**
     * Only the first piece that URLHelper.splitCamelCase returns for the operation id is checked,
     * as a verb, and a failure is added with cause "operation" to the caller's list.
     */
    public static void validateOperation(String operation, String domainId, List<Issue> issues) {
        String[] op = URLHelper.splitCamelCase(operation);
        addIssue(issues, validateType(op[0], domainId, "verb"), "operation");
    }

    public static List<Issue> validateURL(ApplicationContextProvider applicationContextProvider, String requestUrl, String url, String domainId) {
        List<Issue> issues = new ArrayList<>();
        // The deployed URL cache is built here: bean names are scanned for CamelContext instances,
        // then each kept context's endpoints whose URI starts with its REST component name and a
        // colon contribute method plus URL, without duplicates.
        if (uris.isEmpty() && applicationContextProvider != null) {
            ApplicationContext context = applicationContextProvider.getApplicationContext();
            List<String> serviceNames = new ArrayList<>();
            String[] names = context.getBeanDefinitionNames();
            for (String name : names) {
                Object o = context.getBean(name);
                if (o instanceof CamelContext) {
                    // keeps only service Camel contexts, excluding routers and internal ones
                    if ((name.contains(".service.") || name.contains("-service-")) && (!name.contains(".router")
                            && !name.contains("internal"))) {
                        serviceNames.add(name);
                    }
                }
            }

            for (String name : serviceNames) {
                // The bean is fetched a second time by name; a context without a REST
                // configuration contributes nothing.
                CamelContext camelContext = (CamelContext) context.getBean(name);
                if (camelContext != null && camelContext.getRestConfiguration() != null) {
                    String restComponent = camelContext.getRestConfiguration().getComponent() + ":";
                    for (Endpoint endpoint : camelContext.getEndpoints()) {
                        if (endpoint.getEndpointUri().startsWith(restComponent)) {
                            String endPointUrl = EndpointFilter.getMethodFromEndPoint(endpoint) + EndpointFilter
                                    .getURLFromEndPoint(endpoint);
                            if (!uris.contains(endPointUrl)) {
                                uris.add(endPointUrl);
                            }
                        }
                    }
                }
            }
        }

        // A match means the method and URL are already served by a deployed endpoint; url, not
        // requestUrl, becomes the issue key and drives the segment checks below.
        if (uris.contains(requestUrl)) {
            Issue issue = new Issue(url, "Duplicate url, url must be unique");
            addIssue(issues, issue, "url");
        }


        // For example, "/party/customers/{customerId}" splits into "", "party", "customers",
        // "{customerId}"; the leading empty piece moves the start to 1, "party" is checked as a
        // domain, and the loop begins at "customers". A URL with no slash, such as "customers",
        // gives one piece, skips the domain check and leaves the loop nothing to do.
        String[] words = url.split("/");
        int startPoint = 0;

        if (words.length > 1) {
            if (words[0].isEmpty()) {
                startPoint = 1;
            }

            addIssue(issues, validateType(words[startPoint], domainId, "domain"), "url");
        }
        startPoint += 1;

        String last = "";
        int i = startPoint;

        for (; i < words.length; i++) {

            // A segment in braces is a path parameter and its inner name must be a property, so
            // "{customerId}" checks "customerId".
            if (words[i].startsWith("{") && words[i].endsWith("}")) {
                String arg = words[i].substring(1, words[i].length() - 1);

                addIssue(issues, validateType(arg, domainId, "property"), "url");
            } else {
                Issue issue = validateType(words[i], domainId, "resource");
                // Other segments are checked as resources, but a failure is only reported for the
                // final segment and only when the segment before it is not a parameter; earlier
                // segments that fail add nothing.
                if (issue != null) {
                    if ((i == words.length - 1) && !last.startsWith("{")) {
                        VocabularyArray vocabularyEntry = VocabularyLoader.getInstance()
                                                                          .searchArray(domainId, last);
                        if (vocabularyEntry != null) {
                            // The last word is let through as an ID when an entry of the previous
                            // segment has that segment as its plural; else the issue is added once.
                            boolean isId = false;
                            // For example, with "/party/customers/ABC", "ABC" fails as a resource,
                            // the entries for "customers" are fetched, and if one has the plural
                            // "customers", compared case-sensitively, "ABC" is taken as an id and
                            // no issue is added.
                            for (VocabularyEntry entry : vocabularyEntry.getVocabArray()) {
                                if ((entry != null) && entry.getPlural().equals(last)) {
                                    // allows non vocab word in URL when it is ID to a collection
                                    logger.info("Allowing non-vocab in URL as id to collection");
                                    isId = true;
                                }
                            }
                            if (!isId) {
                                addIssue(issues, issue, "url");
                            }
                        } else {
                            addIssue(issues, issue, "url");
                        }
                    }
                }
            }
            // last holds the segment before the current one, so the parameter and id checks above
            // look one step back.
            last = words[i];

        }

        return issues;
    }

    /**
     * Returns one issue list per inventory path, in path order, so a caller can pair lists with
     * paths by index. operationIds and urlList live only for this call and catch repeats within
     * the inventory, while validateURL's static cache catches clashes with deployed services.
     */
    public static List<List<Issue>> validateInventory(ApplicationContextProvider applicationContextProvider, Inventory inventory, String domainId) {
        List<List<Issue>> allIssues = new ArrayList<>();
        List<Issue> issues;
        List<String> operationIds = new ArrayList<>();
        List<String> urlList = new ArrayList<>();
        for (Path path : inventory.getPaths()) {
            issues = new ArrayList<>();

            // Operation ids are checked as verbs only when the path has resources and its first
            // resource is not a microservice; a path with a null or empty resource list skips this
            // check.
            if (path.getResources() != null && !path.getResources().isEmpty() && path.getResources()
                                                                                     .get(0)
                                                                                     .getResourceType() != Resource.ResourceType.Microservice) {
                validateOperation(path.getOperationId(), domainId, issues);
            }
            // For example, method "GET", version "v1" and URL "/party/customers" give
            // "GET/v1/party/customers"; the same string serves both the deployed-URL check and the
            // in-inventory duplicate check.
            String requestUrl = path.getMethod() + "/" + inventory.getVersion() + path.getUrl();
            List<Issue> urlIssues = validateURL(applicationContextProvider, requestUrl, path.getUrl(), domainId);

            // The first path with a given request URL is recorded; each later one with the same
            // string gets a duplicate issue.
            if (urlList.contains(requestUrl)) {
                Issue issue = new Issue(path.getUrl(), "Duplicate url, url must be unique.");
                addIssue(urlIssues, issue, "url");
            } else {
                urlList.add(requestUrl);
            }

            if (!urlIssues.isEmpty()) {
                issues.addAll(urlIssues);
            }

            if (operationIds.contains(path.getOperationId())) {
                Issue issue = new Issue(path.getOperationId(), "Duplicate operation. Operations must be unique.");
                addIssue(issues, issue, "");
            } else {
                operationIds.add(path.getOperationId());
            }

            // A null resource list is treated as empty, so such a path only gets its URL and
            // operation checks.
            for (Resource resource : path.getResources() == null ? List.<Resource>of() : path.getResources()) {
                for (QuerySelection querySelection : resource.getSelections()) {
                    // Only selections bound to a request parameter are checked; a selection with a
                    // constant is skipped even if it also names a parameter.
                    if (querySelection.getParam() != null && (querySelection.getConstant() == null)) {
                        Issue issue = validateProperty(querySelection.getParam(), domainId);

                        addIssue(issues, issue, "selection");
                        // For activity resources, a selection on the field "status", in any case,
                        // must take its value from a path parameter of this URL.
                        if (resource.getResourceType() == Resource.ResourceType.Activity && querySelection.getField()
                                                                                                          .equalsIgnoreCase(
                                                                                                                  "status")) {
                            Issue paramIssue = validateParameter(querySelection, path.getUrl());
                            addIssue(issues, paramIssue, "selection");
                        }
                    }
                }

                // Query and screen resources are resolved to their metadata under the inventory's
                // company, so their column, selection and field labels get checked too.
                if (resource.getResourceType() == Resource.ResourceType.Query || resource.getResourceType() == Resource.ResourceType.Screen) {
                    RequestContext requestContext = new RequestContext();
                    requestContext.setCompanyId(inventory.getCompanyId());
                    validateModel(domainId, resource, issues, requestContext);
                }
            }

            allIssues.add(issues);
        }
        return allIssues;

    }

    /**
     * Keys the result by operation id, so two operations sharing an id leave only the later one's
     * list. Fields come only from the schemas of the success responses.
     */
    public static Map<String, List<Issue>> validateFieldsUsingSwagger(Swagger result, String domainId) {
        Map<String, List<Issue>> allIssues = new HashMap<>();

        Map<String, io.swagger.models.Path> paths = result.getPaths();
        Map<String, Model> definitions = result.getDefinitions();
        List<Issue> issues;

        for (String url : paths.keySet()) {
            io.swagger.models.Path path = paths.get(url);
            List<Operation> listOperations = path.getOperations();

            for (Operation op : listOperations) {

                issues = new ArrayList<>();
                List<String> fields = new ArrayList<>();

                Map<String, Response> response = op.getResponses();
                for (String key : response.keySet()) {
                    // The regex must match the whole key, so only the 200 and 201 responses are
                    // read, and only when they declare a schema.
                    if (key.matches("200|201") && response.get(key).getSchema() != null) {
                        Property prop = response.get(key).getSchema();
                        getFieldsInSwagger(fields, prop.getName(), prop, definitions);
                    }

                }
                // Each collected field is checked as a property and failures are tagged
                // "selection"; a name collected twice is checked twice.
                for (String field : fields) {
                    Issue issue = ResourceValidator.validateProperty(field, domainId);

                    addIssue(issues, issue, "selection");

                }
                allIssues.put(op.getOperationId(), issues);

            }
        }
        return allIssues;
    }

    /**
     * Appends to and returns the same fields list. A reference is looked up by its simple name in
     * definitions; a missing definition, or null definitions, adds nothing. Property kinds other
     * than reference and array add nothing here.
     */
    private static List<String> getFieldsInSwagger(List<String> fields, String name, Property prop,
                                                   Map<String, Model> definitions) {
        if (prop instanceof RefProperty) {
            String ref = ((RefProperty) prop).getSimpleRef();
            // The reference stays in the list while its model is walked, so a model that refers
            // to itself is not walked again.
            String walking = ((RefProperty) prop).get$ref();
            if (null != definitions && definitions.containsKey(ref) && !fields.contains(walking)) {
                fields.add(walking);
                Model m = definitions.get(ref);

                if (m instanceof ArrayModel) {
                    // Object items of an array model give their properties; reference and array
                    // items are followed like a property.
                    Property items = ((ArrayModel) m).getItems();
                    if (items instanceof ObjectProperty) {
                        addFields(fields, ((ObjectProperty) items).getProperties(), definitions);
                    } else {
                        getFieldsInSwagger(fields, name, items, definitions);
                    }
                } else if (m instanceof ModelImpl) {
                    addFields(fields, m.getProperties(), definitions);
                }
                // Removing the reference after the walk leaves only field names in the list and
                // lets a later reference to the same model be walked again.
                fields.remove(walking);
            }
        } else if (prop instanceof ArrayProperty) {
            // For an array property the items decide: references and nested arrays recurse with
            // the items' own name, and object items give their properties.
            Property items = ((ArrayProperty) prop).getItems();

            if ((items instanceof RefProperty) || (items instanceof ArrayProperty)) {
                getFieldsInSwagger(fields, items.getName(), items, definitions);
            } else if (items instanceof ObjectProperty) {
                addFields(fields, ((ObjectProperty) items).getProperties(), definitions);

            } else if (name != null && !Arrays.asList(allowedNames).contains(name)) {
                // Items of a plain type have no name of their own, so the array's name is the field.
                fields.add(name);
            }

        }
        return fields;
    }

    /**
     * Walks one level of model properties: references and arrays recurse with the property's key
     * as name, inline objects recurse into their properties, and any other property adds its key
     * once unless it is in allowedNames. E.g. a model with "id" as a string and "addresses" as an
     * array of a reference adds "id" and then walks the referenced model.
     */
    private static List<String> addFields(List<String> fields, Map<String, Property> modelProperty,
                                          Map<String, Model> definitions) {
        for (String modproperty : modelProperty.keySet()) {
            Property mod = modelProperty.get(modproperty);


            if ((mod instanceof RefProperty) || (mod instanceof ArrayProperty)) {
                getFieldsInSwagger(fields, modproperty, mod, definitions);
            } else if (mod instanceof ObjectProperty) {
                addFields(fields, ((ObjectProperty) mod).getProperties(), definitions);
            } else {

                if (!fields.contains(modproperty) && !Arrays.asList(allowedNames).contains(modproperty)) {
                    fields.add(modproperty);
                }
            }
        }
        return fields;
    }

    /**
     * Fetches query or screen metadata from ModelFactory by the resource key; missing metadata is
     * added directly as one issue with no cause, while a found model's issues are appended from
     * validateQuery or validateScreen.
     */
    private static void validateModel(String domainId, Resource resource, List<Issue> issues, RequestContext requestContext) {
        if (resource.getResourceType() == Resource.ResourceType.Query) {
            EnquiryModel enquiryModel = ModelFactory.getInstance()
                                                    .getQueryMetaData(resource.getKey(), requestContext);

            if (enquiryModel == null) {
                issues.add(new Issue(resource.getKey(), "Missing query"));
            } else {
                issues.addAll(validateQuery(enquiryModel, domainId));
            }
        }
        if (resource.getResourceType() == Resource.ResourceType.Screen) {
            VersionModel versionModel = ModelFactory.getInstance().getScreenMetaData(resource.getKey(), requestContext);
            if (versionModel == null) {
                issues.add(new Issue(resource.getKey(), "Missing screen"));
            } else {
                issues.addAll(validateScreen(versionModel, domainId));
            }
        }
    }

    /**
     * Passes when the selection's parameter is among the arguments URLHelper.parseURLArguments
     * finds in the URL; otherwise the issue is keyed by the parameter and names the field.
     */
    private static Issue validateParameter(QuerySelection querySelection, String url) {
        List<String> params = URLHelper.parseURLArguments(url);
        if (params.contains(querySelection.getParam())) {
            return null;
        }
        return new Issue(querySelection.getParam(), querySelection.getField() + " should be mapped to path param");
    }

    /**
     * Null means the check passed, so nothing is added; cause records where the issue came from,
     * such as "url", "operation", "selection" or empty.
     */
    private static void addIssue(List<Issue> issues, Issue issue, String cause) {
        if (issue != null) {
            issue.setCause(cause);
            issues.add(issue);
        }
    }

    /**
     * Keyed by operation id like the Swagger variant, but fields come from the request body as
     * well as the responses keyed exactly 200 or 201, all into one list per operation, before each
     * is checked as a property.
     */
    public static Map<String, List<Issue>> validateFieldsUsingOpenApi(OpenAPI openApi, String domainId) {
        Map<String, List<Issue>> allIssues = new HashMap<>();

        Map<String, PathItem> paths = openApi.getPaths();
        Components components = openApi.getComponents();
        List<Issue> issues;

        for (String url : paths.keySet()) {
            PathItem path = paths.get(url);
            List<io.swagger.v3.oas.models.Operation> listOperations = path.readOperations();

            for (io.swagger.v3.oas.models.Operation op : listOperations) {

                issues = new ArrayList<>();
                List<String> fields = new ArrayList<>();

                ApiResponses responses = op.getResponses();
                RequestBody request = op.getRequestBody();
                if (null != request) {
                    getFieldsInOpenApi(fields, request, components);
                }
                for (String key : responses.keySet()) {
                    if (key.matches("200|201")) {
                        ApiResponse apiRes = responses.get(key);
                        getFieldsInOpenApi(fields, apiRes, components);
                    }

                }
                for (String field : fields) {
                    Issue issue = ResourceValidator.validateProperty(field, domainId);

                    addIssue(issues, issue, "selection");

                }
                allIssues.put(op.getOperationId(), issues);

            }
        }
        return allIssues;
    }

    /**
     * A referenced body is resolved through components; otherwise only the application/json
     * content is used, and its schema is followed either as a reference or through its inline
     * properties.
     */
    private static List<String> getFieldsInOpenApi(List<String> fields, RequestBody request, Components components) {
        if (request.get$ref() != null) {
            String prop = request.get$ref();
            getFieldsInOpenApi(fields, prop, components);
        } else {
            MediaType content = request.getContent().get("application/json");
            if (content != null) {
                Schema<?> schemaObj = content.getSchema();
                if (schemaObj.get$ref() != null) {
                    getFieldsInOpenApi(fields, schemaObj.get$ref(), components);
                } else {
                    getFieldsInOpenApi(fields, schemaObj.getProperties(), components);
                }
            }
        }
        return fields;
    }

    /**
     * Handles responses like request bodies, and is also the target of "#/components/responses/"
     * references.
     */
    private static List<String> getFieldsInOpenApi(List<String> fields, ApiResponse response, Components components) {
        if (response.get$ref() != null) {
            String prop = response.get$ref();
            getFieldsInOpenApi(fields, prop, components);
        } else if (response.getContent() != null) {
            // A response that declares no content or no schema adds no fields.
            MediaType content = response.getContent().get("application/json");
            if (content != null && content.getSchema() != null) {
                Schema<?> schemaObj = content.getSchema();
                if (schemaObj.get$ref() != null) {
                    getFieldsInOpenApi(fields, schemaObj.get$ref(), components);
                } else {
                    getFieldsInOpenApi(fields, schemaObj.getProperties(), components);
                }
            }
        }
        return fields;
    }

    /**
     * The central walker: each property is dispatched on its schema kind, and plain ones add the
     * property name once unless it is in allowedNames. A null map adds nothing.
     */
    private static List<String> getFieldsInOpenApi(List<String> fields, Map<String, Schema> properties, Components components) {

        if (null != properties) {
            for (String property : properties.keySet()) {
                Schema<?> schema = properties.get(property);
                if (schema.get$ref() != null) {
                    getFieldsInOpenApi(fields, schema.get$ref(), components);
                } else if (schema instanceof ObjectSchema) {
                    getFieldsInOpenApi(fields, schema.getProperties(), components);
                } else if (schema instanceof ArraySchema) {
                    // An array of typed items adds the array property's own name, e.g. "tags" as
                    // an array of strings adds "tags"; untyped inline items give their properties
                    // instead.
                    Schema<?> items = ((ArraySchema) schema).getItems();
                    if (items.get$ref() != null) {
                        getFieldsInOpenApi(fields, items.get$ref(), components);
                    } else {
                        if (null != items.getType()) {
                            if (!Arrays.asList(allowedNames).contains(property) && !fields.contains(property)) {
                                fields.add(property);
                            }
                        } else {
                            getFieldsInOpenApi(fields, items.getProperties(), components);
                        }
                    }
                } else if (schema instanceof ComposedSchema) {
                    // Members of allOf, anyOf and oneOf are each resolved through their $ref, and
                    // an inline member through its own properties.
                    List<Schema> allOfSchemas = ((ComposedSchema) schema).getAllOf();
                    List<Schema> anyOfSchemas = ((ComposedSchema) schema).getAnyOf();
                    List<Schema> oneOfSchemas = ((ComposedSchema) schema).getOneOf();
                    if (null != allOfSchemas) {
                        for (Schema allOfSchema : allOfSchemas) {
                            if (allOfSchema.get$ref() != null) {
                                getFieldsInOpenApi(fields, allOfSchema.get$ref(), components);
                            } else {
                                getFieldsInOpenApi(fields, allOfSchema.getProperties(), components);
                            }
                        }
                    }
                    if (null != anyOfSchemas) {
                        for (Schema anyOfSchema : anyOfSchemas) {
                            if (anyOfSchema.get$ref() != null) {
                                getFieldsInOpenApi(fields, anyOfSchema.get$ref(), components);
                            } else {
                                getFieldsInOpenApi(fields, anyOfSchema.getProperties(), components);
                            }
                        }
                    }
                    if (null != oneOfSchemas) {
                        for (Schema oneOfSchema : oneOfSchemas) {
                            if (oneOfSchema.get$ref() != null) {
                                getFieldsInOpenApi(fields, oneOfSchema.get$ref(), components);
                            } else {
                                getFieldsInOpenApi(fields, oneOfSchema.getProperties(), components);
                            }
                        }
                    }
                } else if (schema instanceof MapSchema) {
                    // The value schema of a map is walked under the map's own property name, so a
                    // plain value type adds that property name; additionalProperties given as a
                    // boolean counts as a plain value type.
                    Map<String, Schema> mapObject = new HashMap<>();
                    Object values = schema.getAdditionalProperties();
                    mapObject.put(property, values instanceof Schema ? (Schema) values : new Schema<>());
                    getFieldsInOpenApi(fields, mapObject, components);

                } else {
                    if (!Arrays.asList(allowedNames).contains(property) && !fields.contains(property)) {
                        fields.add(property);
                    }
                }
            }
        }
        return fields;
    }

    /**
     * Resolves a local reference: response references hand the named response to the response
     * walker, schema references walk the named schema, and any other reference adds nothing.
     */
    private static List<String> getFieldsInOpenApi(List<String> fields, String name, Components components) {
        Map<String, Schema> schemas = components.getSchemas();
        Map<String, ApiResponse> responses = components.getResponses();
        ApiResponse apiResponse = null;
        Schema<?> schema = null;

        if (name.contains(openApiResponse)) {
            apiResponse = responses.get(name.substring(openApiResponse.length(), name.length()));
            getFieldsInOpenApi(fields, apiResponse, components);
        } else if (name.contains(openApiSchema)) {
            schema = schemas.get(name.substring(openApiSchema.length(), name.length()));
            // A reference to a schema not present in components adds nothing. The reference stays
            // in the list while its schema is walked, so a schema that refers to itself is not
            // walked again.
            if (schema != null && !fields.contains(name)) {
                fields.add(name);
                // An array schema is wrapped in a one-entry map under its component name so the
                // map walker's array rules apply, e.g. "#/components/schemas/Tags" as an array of
                // strings adds "Tags".
                if (schema instanceof ArraySchema) {
                    Map<String, Schema> mapObject = new HashMap<>();
                    mapObject.put(name.substring(openApiSchema.length(), name.length()), schema);

                    getFieldsInOpenApi(fields, mapObject, components);

                } else {
                    getFieldsInOpenApi(fields, schema.getProperties(), components);
                }
                // Removing the reference after the walk leaves only field names in the list and
                // lets another property that refers to the same schema walk it again.
                fields.remove(name);
            }
        }
        return fields;
    }
}
