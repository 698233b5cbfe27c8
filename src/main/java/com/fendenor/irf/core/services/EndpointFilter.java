package com.fendenor.irf.core.services;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.camel.CamelContext;
import org.apache.camel.Endpoint;
import org.springframework.context.ApplicationContext;

/**
 * Finds the REST endpoints that the application's service Camel contexts expose.
 */
public class EndpointFilter {
    private static final Pattern METHOD = Pattern.compile("[?&]httpMethodRestrict=([^&]+)");

    /**
     * Service contexts are named ".service." or "-service-", and neither routers nor internal
     * ones; their REST endpoints are those whose URI starts with the REST component and ":".
     */
    public List<Endpoint> process(ApplicationContext applicationContext) {
        List<Endpoint> endpoints = new ArrayList<>();
        for (Map.Entry<String, CamelContext> bean : applicationContext.getBeansOfType(CamelContext.class).entrySet()) {
            String name = bean.getKey();
            CamelContext camelContext = bean.getValue();
            if ((name.contains(".service.") || name.contains("-service-")) && !name.contains(".router")
                    && !name.contains("internal") && camelContext.getRestConfiguration() != null) {
                String restComponent = camelContext.getRestConfiguration().getComponent() + ":";
                for (Endpoint endpoint : camelContext.getEndpoints()) {
                    if (endpoint.getEndpointUri().startsWith(restComponent)) {
                        endpoints.add(endpoint);
                    }
                }
            }
        }
        return endpoints;
    }

    /**
     * The path as written in the REST DSL: "jetty:http://0.0.0.0:8080/v1/entries/%7BentryId%7D?..."
     * gives "/v1/entries/{entryId}".
     */
    public static String getURLFromEndPoint(Endpoint endpoint) {
        String path = endpoint.getEndpointUri().replaceFirst("^[^:]+:[^:]+://[^/?]*", "");
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        return URLDecoder.decode(path, StandardCharsets.UTF_8);
    }

    /**
     * The HTTP method the endpoint is restricted to, such as "GET"; empty when it has none.
     */
    public static String getMethodFromEndPoint(Endpoint endpoint) {
        Matcher matcher = METHOD.matcher(endpoint.getEndpointUri());
        return matcher.find() ? matcher.group(1) : "";
    }
}
