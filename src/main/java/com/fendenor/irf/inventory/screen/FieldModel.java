/*
 * Jackson bean for one entry of a screen definition's fields array; only its label is read.
 */
package com.fendenor.irf.inventory.screen;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FieldModel {
    private String label;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
