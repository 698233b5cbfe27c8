/*
 * Jackson bean of three independent strings, read from each entry of a Resource's selections
 * array; nothing here ties them together, so any of field, param or constant may be null after a
 * read, and undeclared keys are ignored.
 */
package com.fendenor.irf.inventory.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A resource field filled from a request parameter or from a constant.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class QuerySelection {
    private String field;
    private String param;
    private String constant;

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public String getConstant() {
        return constant;
    }

    public void setConstant(String constant) {
        this.constant = constant;
    }
}
