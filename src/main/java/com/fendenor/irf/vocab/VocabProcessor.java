/*
 * Handles vocabulary-domain requests as an Apache Camel processor, choosing the work from the
 * "domainId" header and the "action" exchange property. process() first loads the domain through
 * the VocabularyLoader singleton. It then either hands off to one of the validation helpers, which
 * write their own reply and return, or builds a JSON object that is written to the out body once
 * at the end. The helpers share two pieces of instance state. basePath is pushed into the loader
 * on every call, and applicationContextProvider is passed on to inventory validation. Errors are
 * written through CamelResponseHelper with a status code, and the caller returns right away so
 * that no later write replaces them.
 */
package com.fendenor.irf.vocab;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;
import com.fendenor.irf.config.ApplicationContextProvider;
import com.fendenor.irf.config.BeanAccessor;
import com.fendenor.irf.core.services.EndpointFilter;
import com.fendenor.irf.integration.json.JSONHelper;
import com.fendenor.irf.inventory.model.Inventory;
import com.fendenor.irf.inventory.query.EnquiryModel;
import com.fendenor.irf.inventory.screen.VersionModel;
import com.fendenor.irf.logging.Logger;
import com.fendenor.irf.logging.LoggerFactory;
import com.fendenor.irf.model.ModelFactory;
import com.fendenor.irf.model.RequestContext;
import com.fendenor.irf.util.camel.CamelHelper;
import com.fendenor.irf.util.camel.CamelResponseHelper;
import com.fendenor.vocab.Vocabulary;
import com.fendenor.vocab.VocabularyArray;
import com.fendenor.vocab.VocabularyEntry;
import com.fendenor.vocab.VocabularyLoader;

import io.swagger.models.Swagger;
import io.swagger.parser.SwaggerParser;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.parser.OpenAPIV3Parser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.camel.Endpoint;
import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.json.JSONArray;
import org.json.JSONObject;

public class VocabProcessor implements Processor {
    
    /**
     * Each constant holds a code and a message joined by a comma. ERROR_NO_DOMAIN goes into a
     * plain JSON error body with no status code, while the other two are sent through
     * CamelResponseHelper with a 404 status.
     */
    private final String ERROR_NO_DOMAIN ="VP-001,domainId not set";
    private final String ERROR_DOMAIN_NOT_FOUND = "VP-002,Domain not found";
    private final String ERROR_ENTRY_NOT_FOUND = "VP-003,Entry not found";
    private final Logger logger = LoggerFactory.getLogger(this.getClass());

	/**
	 * Relative default location for vocabulary files. It reaches the loader only when process()
	 * runs, so a change made through setBasePath takes effect on the next exchange.
	 */
	private String basePath = "../irf-config/";
	
	/**
	 * Injected through the setter and used only as an argument to
	 * ResourceValidator.validateInventory; until it is set, null is passed there.
	 */
	private ApplicationContextProvider applicationContextProvider;

	public String getBasePath() {
        return basePath;
	}

	/**
	 * Expects the message body to be JSON holding a "body" object, which Jackson maps onto a
	 * VocabularyEntry. "create" adds the entry, "update" replaces it, and any other action only
	 * parses it. On failure the error reply has already been written and null is returned, so the
	 * caller must stop.
	 */
	private JSONObject handleUpload(Exchange exchange, String action) throws IOException {
        String domainId = (String) exchange.getIn().getHeader("domainId");

        JSONObject response = new JSONObject();
        VocabularyEntry entry = null;
        try {
            ObjectMapper om = JSONHelper.createObjectMapper();
            JSONObject all = new JSONObject(CamelHelper.getBodyAsString(exchange.getIn()));
            // A missing "body" key raises org.json's JSONException, a RuntimeException that none
            // of the catches below handle, so it leaves process().
            JSONObject body = all.getJSONObject("body");
            entry = om.readValue(body.toString(), VocabularyEntry.class);
            if ("create".equals(action)) {
                VocabularyLoader.getInstance().addEntry(domainId, entry);
            }
            if ("update".equals(action)) {
                VocabularyLoader.getInstance().updateEntry(domainId, entry);
            }
        } catch (IOException e) {
            String err = e.getMessage();
            if (err == null || err.isEmpty()) {
                err = "Error creating VocabularyEntry";
            }
            logger.error(err);
            CamelResponseHelper.createErrorResponse(exchange, err, 400);
            return null;
        } catch(IllegalArgumentException ex) {
            logger.error(ex.getMessage());
            CamelResponseHelper.createErrorResponse(exchange, ex.getMessage(), 400);
            return null;
        } catch(IllegalStateException ex) {
            logger.error(ex.getMessage());
            CamelResponseHelper.createErrorResponse(exchange, ex.getMessage(), 404);
            return null;
        }

        JSONObject body = new JSONObject();
        // The same "added to domain" text is produced for both create and update.
        body.put("msg", entry.getKey() + " added to domain " + domainId);

        JSONObject header = new JSONObject();
        header.put("status", "success");

        response.put("header", header);
        response.put("body", body);
        return response;
    }

    /**
     * Runs in this order: base path, domain check, domain lookup, then the action. The validation
     * actions reply for themselves; every other action falls through to the single write at the
     * end, and an unrecognised action writes an empty JSON object.
     */
    public void process(Exchange exchange) throws Exception {
        JSONObject response = new JSONObject();
        JSONObject error = new JSONObject();
        // Must come before getVocabulary so the lookup reads from the current basePath.
        VocabularyLoader.getInstance().setBasePath(basePath);
        String domainId = (String) exchange.getIn().getHeader("domainId");
        if(domainId == null || domainId.isEmpty()) {
            error.put("msg", ERROR_NO_DOMAIN);
            logger.warn(ERROR_NO_DOMAIN);
            response.put("error", error);
            exchange.getOut().setBody(JSONHelper.convertToJackson(response));
            return;
        }
        
        // A missing domain stops every action, validations included, with a 404.
        Vocabulary vocab = VocabularyLoader.getInstance().getVocabulary(domainId);

        if(vocab == null) {
            CamelResponseHelper.createErrorResponse(exchange, ERROR_DOMAIN_NOT_FOUND, 404);
            return;
        }
        
        String action = (String) exchange.getProperty("action");
        if ("validate_query".equals(action)) {
            validateQuery(exchange, domainId);
            return;
        }
        if ("validate_screen".equals(action)) {
            validateScreen(exchange, domainId);
            return;
        }
        if ("validate_inventory".equals(action)) {
            validateInventory(exchange, domainId);
            return;
        }
        if ("validate_input".equals(action)) {
            validateInputPayload(exchange, domainId);
            return;
        }
        if ("validate_microservice".equals(action)) {
        	validateMicroservices(exchange, domainId);
        	return;
        }
        // With a non-empty "search" header only the matches are returned, and no match gives an
        // empty object. Without the header the whole Vocabulary is serialised, with org.json
        // building the object from the bean's getters.
        if("entries".equals(action)) {
            String search = (String) exchange.getIn().getHeader("search");
            if(search != null && !search.isEmpty()) {
                VocabularyArray entryArray = VocabularyLoader.getInstance().searchArray(domainId, search);
                if(entryArray == null) {
                    response = new JSONObject();
                }
                else {
                    response = new JSONObject(entryArray);
                }
            }
            else {
                response = new JSONObject(vocab);
            }
        }
        if("get".equals(action)) {
            // The entryId header is used as a search term through searchArray rather than as an
            // exact key.
            String term = (String) exchange.getIn().getHeader("entryId");
            VocabularyArray entryArray = VocabularyLoader.getInstance().searchArray(domainId, term);
            if(entryArray == null) {
                CamelResponseHelper.createErrorResponse(exchange, ERROR_ENTRY_NOT_FOUND, 404);
                return;
            }
            response = new JSONObject(entryArray);
        }
        if("resource".equals(action)) {
            String term = (String) exchange.getIn().getHeader("entryId");
            VocabularyArray entryArray = VocabularyLoader.getInstance().searchArray(domainId, term);
            if(entryArray == null) {
                CamelResponseHelper.createErrorResponse(exchange, ERROR_ENTRY_NOT_FOUND, 404);
                return;
            }
            // The reply pairs the matched resource with its property entries under "resource" and
            // "properties".
            List<VocabularyEntry> properties = VocabularyLoader.getInstance().getProperties(domainId, term);

            response = new JSONObject();
            response.put("resource", new JSONObject(entryArray));
            response.put("properties", properties);
        }

        if ("create".equals(action) || "update".equals(action)) {
            response = handleUpload(exchange, action);
            // Null means handleUpload already wrote an error reply, and writing the response below
            // would overwrite it.
            if (response == null) {
                return;
            }
        }

        // This is the only action compared without regard to case.
        if("references".equalsIgnoreCase(action)) {
            response = createUsageResponse(exchange);
        }
        
        exchange.getOut().setBody(JSONHelper.convertToJackson(response));

    }

    /**
     * The body may arrive as a Map, an ObjectNode or a String. When it has a "swagger" key, both
     * "swagger" and "inventory" must be JSON text strings, because they are cast to String. Any
     * exception here is logged as a warning and answered with 400 and its message.
     */
    private void validateMicroservices(Exchange exchange, String domainId) {
    	JSONObject body = null;
    	JSONObject swagger = null;
    	try {
            Object oBody = exchange.getIn().getBody();
            DocumentContext jsonContext = null;
            // Only Map, ObjectNode and String bodies are converted. Any other type leaves
            // jsonContext null, and the NullPointerException on the next line ends in the outer
            // catch with a 400.
            if (oBody instanceof Map) {
            	jsonContext = JsonPath.parse(oBody);
            }
            if (oBody instanceof ObjectNode) {
            	jsonContext = JsonPath.parse(oBody.toString());
            }
            if (oBody instanceof String) {
            	jsonContext = JsonPath.parse(oBody.toString());
            }
            body = new JSONObject(jsonContext.jsonString());
            //body has swagger & inv
            if (body.has("swagger")) {
            	// In the combined form the inventory text replaces body. Without a "swagger" key
            	// the whole body is read as the inventory and swagger stays null.
            	swagger = new JSONObject((String)body.get("swagger"));
            	body = new JSONObject((String)body.get("inventory"));
            }
            //check for inventory
            ObjectMapper om = new ObjectMapper();
            Inventory inventory = null;
            try {
            	// A mapping failure is only logged, and the null inventory then produces the 404
            	// below.
            	inventory = om.readValue(body.toString(), Inventory.class);
            } catch (IOException ex) {
            	logger.error(ex.getMessage(), ex);
            }
            if (inventory == null) {
            	CamelResponseHelper.createErrorResponse(exchange, "Missing inventory", 404);
            	return;
            }
            //validate resource
            List<List<Issue>> allIssues = ResourceValidator.validateInventory(applicationContextProvider, inventory, domainId);
            if (swagger == null) {
            	//missing swagger
            	CamelResponseHelper.createErrorResponse(exchange, "Missing/Invalid Swagger", 404);
            	return;
            }
            //swagger need to be translated to Operations for validating the fields
            Map<String,List<Issue>> fieldIssues = null;
            // Only an exact "swagger":"2.0" or an "openapi" value starting with "3." is parsed.
            // For anything else fieldIssues stays null and only inventory issues are reported.
            if (swagger.has("swagger") && swagger.getString("swagger").equals("2.0")) {
            	Swagger result = new SwaggerParser().parse(swagger.toString());
            	fieldIssues = ResourceValidator.validateFieldsUsingSwagger(result, domainId);
            } else if (swagger.has("openapi") && swagger.getString("openapi").startsWith("3.")) {
            	OpenAPI openApi = new OpenAPIV3Parser().readContents(swagger.toString(), null, null).getOpenAPI();
            	fieldIssues = ResourceValidator.validateFieldsUsingOpenApi(openApi, domainId);
            }
            ObjectMapper mapper = new ObjectMapper();
            ArrayNode bodyNode = mapper.createArrayNode();
            // i pairs each issue list with inventory.getPaths() by position, which assumes
            // validateInventory returns one list per path in path order. For example, with paths
            // [getA, getB], allIssues.get(0) is labelled getA.
            int i = 0; 
            for (List<Issue> issues: allIssues) {
            	ObjectNode operationNode = mapper.createObjectNode();
            	operationNode.put("operation", inventory.getPaths().get(i).getOperationId());
            	ArrayNode issuesNode = mapper.createArrayNode();
            	for (Issue issue: issues) {
                    ObjectNode item = mapper.createObjectNode();
                    item.put("key", issue.getKey());
                    item.put("message", issue.getMessage());
                    item.put("cause", issue.getCause());
                    issuesNode.add(item);
            	}
            	// Field issues are matched by operationId and appended after that operation's
            	// inventory issues. Field issues keyed by an operationId with no matching path are
            	// never reported.
            	if (fieldIssues != null && fieldIssues.containsKey(inventory.getPaths().get(i).getOperationId())) {
            		List<Issue> issuesList = fieldIssues.get(inventory.getPaths().get(i).getOperationId());
                	for (Issue issue: issuesList) {
                        ObjectNode item = mapper.createObjectNode();
                        item.put("key", issue.getKey());
                        item.put("message", issue.getMessage());
                        item.put("cause", issue.getCause());
                        issuesNode.add(item);
                	}
            	}
            	operationNode.putPOJO("errors", issuesNode);
            	bodyNode.add(operationNode);
            	i++;
            }
            // The header is left empty here, unlike createValidationResponse, which sets a status.
            ObjectNode header = mapper.createObjectNode();
            ObjectNode response = mapper.createObjectNode();
            response.putPOJO("header", header);
            response.putPOJO("body", bodyNode);
            exchange.getOut().setBody(response);
    	} catch (Exception ex) {
            logger.warn(ex.getMessage());
            CamelResponseHelper.createErrorResponse(exchange, ex.getMessage(), 400);
    	}
	}

	/**
	 * Collects unknown field names from an input payload and replies with the status and issue
	 * list built by createValidationResponse.
	 */
	private void validateInputPayload(Exchange exchange, String domainId) {
    	List<Issue> issues = new ArrayList<Issue>();
        JSONObject json = null;
    	try {
            Object oBody = exchange.getIn().getBody();
            if (oBody instanceof Map) {
            	json = new JSONObject((Map)oBody);
            } else {
                // Any body that is not a Map must be a JSON string. Other types raise a
                // ClassCastException, which the catch turns into a 400.
                json = new JSONObject((String) oBody);
            }
    	} catch (Exception ex) {
    		logger.warn(ex.getMessage());
    		CamelResponseHelper.createErrorResponse(exchange, ex.getMessage(), 400);
    		return;
    	}
    	// A "body" key takes priority and only its content is checked. An object with no "header"
    	// is checked whole. A payload with a header but no body, or an empty payload, succeeds
    	// with no issues. A JSON null body is the non-null JSONObject.NULL, so it reaches the leaf
    	// branch as the text "null".
    	if (json.has("body") && json.get("body") != null) {
    		Object obj = json.get("body");
    		issues = validateFieldName(obj, domainId, new ArrayList<Issue>());
    	} else if (!json.has("header") && json.length() > 0) {
    		issues = validateFieldName(json, domainId, new ArrayList<Issue>());
    	} else {
            createValidationResponse(exchange, issues);
    	}
        createValidationResponse(exchange, issues);
		
	}

	/**
	 * Walks objects and arrays recursively and adds issues to the shared list, which is also
	 * returned. Only keys whose values are scalars are checked, together with scalar array
	 * elements. For {"customer":{"name":"x"},"tags":["a"]} the names checked are "name" and "a",
	 * while "customer" and "tags" are not.
	 */
	private List<Issue> validateFieldName(Object obj, String domainId, List<Issue> issues) {
		if (obj instanceof JSONObject) {
			JSONObject object = (JSONObject)obj;
			String [] keys = JSONObject.getNames(object);
			// getNames returns null for an empty object
			if (keys != null) {
				for (String key: keys) {
					if (object.get(key) instanceof JSONObject) {
						validateFieldName(object.get(key), domainId, issues);
					} else if (object.get(key) instanceof JSONArray) {
						validateFieldName(object.get(key), domainId, issues);
					} else {
						validateFieldName(key, domainId, issues);
					}
				}
			}
		} else if (obj instanceof JSONArray) {
			JSONArray arr = (JSONArray)obj;
			for (int i = 0; i < arr.length(); i++ ) {
				validateFieldName(arr.get(i), domainId, issues);
			}
		} else {
			//leaf field
			// make sure not already validated
			boolean exists = false;
			for (Issue iss: issues) {
				if (iss.getKey().equalsIgnoreCase(obj.toString())) {
					exists = true;
					break;
				}
			}
			if (!exists) {
				Issue issue = ResourceValidator.validateProperty(obj.toString(), domainId);
				if (issue != null) {
					issues.add(issue);
				} 
			}
		}
		return issues;
	}

	/**
	 * Loads screen metadata by the targetId header within the caller's companyId, and answers 404
	 * "Missing screen" when nothing is found.
	 */
	private void validateScreen(Exchange exchange, 
            String domainId)
                    throws JsonProcessingException, IOException {
        String id = (String)exchange.getIn().getHeader("targetId");
        String companyId = exchange.getIn().getHeader("companyId", String.class);
        RequestContext requestContext = new RequestContext();
        requestContext.setCompanyId(companyId);
        VersionModel versionModel = ModelFactory.getInstance().getScreenMetaData(id, requestContext);
        if (versionModel == null) {
            CamelResponseHelper.createErrorResponse(exchange, "Missing screen", 404);
            return;
        }
        List<Issue> issues = ResourceValidator.validateScreen(versionModel, domainId);
        createValidationResponse(exchange, issues);            
}

	/**
	 * Differs from validateMicroservices in three ways: it takes only an inventory, it stamps the
	 * companyId header onto the inventory, and an unreadable body gives 404 "Missing inventory"
	 * instead of 400.
	 */
	private void validateInventory(Exchange exchange, 
            String domainId) 
                    throws JsonProcessingException, IOException {
        JSONObject body = null;
        try {
            Object oBody = exchange.getIn().getBody();
            if (oBody instanceof Map) {
            	body = new JSONObject((Map)oBody);
            } else {
                body = new JSONObject((String) oBody);
            }
        } catch (Exception ex) {
            logger.warn(ex.getMessage());
            CamelResponseHelper.createErrorResponse(exchange, "Missing inventory", 404);
            return;
        }
        
        ObjectMapper om = new ObjectMapper();
        Inventory inventory = null;
        try {
            inventory = om.readValue(body.toString(), Inventory.class);
            inventory.setCompanyId(exchange.getIn().getHeader("companyId", String.class));
        } catch (IOException ex) {
            logger.error(ex.getMessage(), ex);
        }
        if (inventory == null) {
            CamelResponseHelper.createErrorResponse(exchange, "Missing inventory", 404);
            return;
        }

        List<List<Issue>> allIssues = ResourceValidator.validateInventory(applicationContextProvider,inventory, domainId);
        
        ObjectMapper mapper = new ObjectMapper();
        ArrayNode bodyNode = mapper.createArrayNode();
        // Uses the same index pairing with inventory.getPaths() as validateMicroservices.
        int i = 0; 
        for (List<Issue> issues: allIssues) {
            ObjectNode operationNode = mapper.createObjectNode();
            operationNode.put("operation", inventory.getPaths().get(i).getOperationId());
            ArrayNode issuesNode = mapper.createArrayNode();
            for (Issue issue: issues) {
                ObjectNode item = mapper.createObjectNode();
                item.put("key", issue.getKey());
                item.put("message", issue.getMessage());
                item.put("cause", issue.getCause());
                issuesNode.add(item);
            }
            operationNode.putPOJO("errors", issuesNode);
            bodyNode.add(operationNode);
            i++;
        }
        ObjectNode header = mapper.createObjectNode();
        ObjectNode response = mapper.createObjectNode();
        response.putPOJO("header", header);
        response.putPOJO("body", bodyNode);
        exchange.getOut().setBody(response);
    }
    
    /**
     * issues must not be null, because it is iterated before the null test. Unlike the inventory
     * replies, each item carries only key and message, without cause. For example, two issues give
     * status "failure" with errorCount 2.
     */
    private void createValidationResponse(Exchange exchange, List<Issue> issues) {
        ObjectMapper mapper = new ObjectMapper();
        ArrayNode body = mapper.createArrayNode();
        for (Issue issue : issues) {
            ObjectNode item = mapper.createObjectNode();
            item.put("key", issue.getKey());
            item.put("message", issue.getMessage());
            body.add(item);
        }
        ObjectNode header = mapper.createObjectNode();
        if (issues == null || issues.isEmpty()) {
         header.put("status", "success");
        } else {
         header.put("status", "failure");
         header.put("errorCount", issues.size());
        }
        ObjectNode response = mapper.createObjectNode();
        response.putPOJO("header", header);
        response.putPOJO("errors", body);
        exchange.getOut().setBody(response);
    }
    
    /**
     * Mirrors validateScreen, but loads query metadata and logs the id it checks.
     */
    private void validateQuery(Exchange exchange, 
            String domainId) 
                    throws JsonProcessingException, IOException {
        String id = (String)exchange.getIn().getHeader("targetId");
        String companyId = exchange.getIn().getHeader("companyId", String.class);
        RequestContext requestContext = new RequestContext();
        requestContext.setCompanyId(companyId);
        logger.info("Validate query:" + id);
        EnquiryModel enquiryModel = ModelFactory.getInstance().getQueryMetaData(id, requestContext);
        if (enquiryModel == null) {
            CamelResponseHelper.createErrorResponse(exchange, "Missing query", 404);
            return;
        }
        List<Issue> issues = ResourceValidator.validateQuery(enquiryModel, domainId);
        createValidationResponse(exchange, issues);
    }

    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    /**
     * Reads endpoints from the context held by the BeanAccessor singleton, not from the injected
     * provider. The URL is split on "/" and matched segment by segment, ignoring case. For
     * "customer", GET "/api/Customer/{id}" matches but "/api/customers" does not, and a null
     * resource matches nothing.
     */
    public List<Endpoint> processResourceUsage(String resource) {
        EndpointFilter filter = new EndpointFilter();
        List<Endpoint> result = new ArrayList<Endpoint>();
        List<String> dups = new ArrayList<>();
        List<Endpoint> endpoints = filter.process(BeanAccessor.getInstance().getApplicationContextProvider().getApplicationContext());
        for (Endpoint endpoint: endpoints) {
            String url = EndpointFilter.getURLFromEndPoint(endpoint);
            String method = EndpointFilter.getMethodFromEndPoint(endpoint);
            String [] parts = url.split("/");
            for (String part:parts) {
                //ignore case influences causes duplicates in the result
                if (part.equalsIgnoreCase(resource) && !dups.contains(method + url)) {
                     result.add(endpoint);
                     dups.add(method + url);
                     break;
                }
            }
        }
        return result;
    }
    
    /**
     * Uses the "target" header as the resource. endPointCount always equals the length of the body
     * array.
     */
    private JSONObject createUsageResponse(Exchange exchange) {
            String resource = exchange.getIn().getHeader("target",String.class);
            List<Endpoint> endPoints = processResourceUsage(resource);
            JSONObject response = new JSONObject();
            JSONObject header = new JSONObject();
            JSONArray body = new JSONArray();
            int endPointCount = 0;
            for (Endpoint endPoint:endPoints) {
               JSONObject api = new JSONObject();
               api.put("uri", EndpointFilter.getURLFromEndPoint(endPoint));
               api.put("method", EndpointFilter.getMethodFromEndPoint(endPoint));
               endPointCount += 1;
               body.put(api);
            }
            header.put("endPointCount", endPointCount);
            response.put("header", header);
            response.put("body", body);
            return response;    
    }
    public ApplicationContextProvider getApplicationContextProvider() {
		return applicationContextProvider;
	}

	/**
	 * Needs to be set before inventory or microservice validation runs, because the value is
	 * passed straight to ResourceValidator.
	 */
	public void setApplicationContextProvider(ApplicationContextProvider applicationContextProvider) {
		this.applicationContextProvider = applicationContextProvider;
	}
  
}
