/*
 * Jackson bean for a screen definition file, such as models/screens/ACCOUNT.json in the service
 * test, holding its list of FieldModel entries.
 */
package com.fendenor.irf.inventory.screen;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * A screen definition and its fields.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class VersionModel {
    private List<FieldModel> fields = new ArrayList<>();

    public List<FieldModel> getFields() {
        return fields;
    }

    public void setFields(List<FieldModel> fields) {
        this.fields = fields;
    }
}
