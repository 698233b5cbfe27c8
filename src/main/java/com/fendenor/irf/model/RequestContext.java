package com.fendenor.irf.model;

/**
 * The caller's context for a metadata lookup.
 */
public class RequestContext {
    private String companyId;

    public String getCompanyId() {
        return companyId;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }
}
