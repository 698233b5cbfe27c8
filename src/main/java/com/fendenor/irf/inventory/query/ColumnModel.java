/*
 * Jackson bean for one output column of a query definition, with all three values kept as strings
 * and undeclared keys ignored.
 */
package com.fendenor.irf.inventory.query;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ColumnModel {
    /**
     * Kept as text, so an empty value reads without error; the service test expects no issue for a
     * column numbered "".
     */
    private String columnNumber;
    private String label;
    private String dataType;

    public String getColumnNumber() {
        return columnNumber;
    }

    public void setColumnNumber(String columnNumber) {
        this.columnNumber = columnNumber;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }
}
