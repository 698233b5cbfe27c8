/*
 * Jackson bean for one back-end resource of an inventory path: a key, a ResourceType and the
 * QuerySelection list, with undeclared keys ignored.
 */
package com.fendenor.irf.inventory.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * A back-end resource that serves an operation, with the selections passed to it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Resource {

    /**
     * Jackson matches these constants by exact name by default, so "resourceType" must be spelled
     * as here, case included, and any other string fails the read.
     */
    public enum ResourceType {
        Query, Screen, Activity, Microservice
    }

    private String key;
    private ResourceType resourceType;
    private List<QuerySelection> selections = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public ResourceType getResourceType() {
        return resourceType;
    }

    public void setResourceType(ResourceType resourceType) {
        this.resourceType = resourceType;
    }

    public List<QuerySelection> getSelections() {
        return selections;
    }

    public void setSelections(List<QuerySelection> selections) {
        this.selections = selections;
    }
}
