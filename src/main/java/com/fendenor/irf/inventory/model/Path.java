/*
 * Jackson bean for one element of an inventory's paths array, holding the operation id, HTTP
 * method and URL as plain strings and the Resource list below them; undeclared keys, such as the
 * stray "unknownField" in the service test, are ignored.
 */
package com.fendenor.irf.inventory.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * One operation of an inventory and the resources it is served from.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Path {
    private String operationId;
    private String method;
    private String url;
    /**
     * Empty when "resources" is absent, but an explicit JSON null reaches the setter and leaves it
     * null.
     */
    private List<Resource> resources = new ArrayList<>();

    public String getOperationId() {
        return operationId;
    }

    public void setOperationId(String operationId) {
        this.operationId = operationId;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public List<Resource> getResources() {
        return resources;
    }

    public void setResources(List<Resource> resources) {
        this.resources = resources;
    }
}
