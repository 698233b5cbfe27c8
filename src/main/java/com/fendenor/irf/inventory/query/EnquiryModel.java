/*
 * Jackson bean for a query definition file, such as the one the service test writes under
 * models/queries: a columns list of ColumnModel and a selections list of SelectionModel, with
 * unknown keys ignored.
 */
package com.fendenor.irf.inventory.query;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * A query definition: its output columns and its selection fields.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EnquiryModel {
    /**
     * Both lists start empty, so a file that lacks either key yields no columns or no selections
     * rather than null.
     */
    private List<ColumnModel> columns = new ArrayList<>();
    private List<SelectionModel> selections = new ArrayList<>();

    public List<ColumnModel> getColumns() {
        return columns;
    }

    public void setColumns(List<ColumnModel> columns) {
        this.columns = columns;
    }

    public List<SelectionModel> getSelections() {
        return selections;
    }

    public void setSelections(List<SelectionModel> selections) {
        this.selections = selections;
    }
}
