/*
 * Jackson bean for one entry of a query definition's selections array; only selectionLabel is read
 * and other keys are ignored.
 */
package com.fendenor.irf.inventory.query;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SelectionModel {
    private String selectionLabel;

    public String getSelectionLabel() {
        return selectionLabel;
    }

    public void setSelectionLabel(String selectionLabel) {
        this.selectionLabel = selectionLabel;
    }
}
