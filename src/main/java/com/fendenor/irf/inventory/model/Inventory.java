/*
 * Jackson-bound root of an inventory document: a version, a company id and the Path list, each
 * Path carrying its own Resource list; JSON keys not declared here are skipped rather than failing
 * the read.
 */
package com.fendenor.irf.inventory.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * An API design: the operations (paths) of one version of a service.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Inventory {
    private String version;
    private String companyId;
    /**
     * Empty rather than null when "paths" is absent from the JSON.
     */
    private List<Path> paths = new ArrayList<>();

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getCompanyId() {
        return companyId;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public List<Path> getPaths() {
        return paths;
    }

    public void setPaths(List<Path> paths) {
        this.paths = paths;
    }
}
