/*
 * Stand-in for the framework's ModelFactory. The real one fetches screen and query definitions
 * from the core-banking server, which is not part of this project. This one reads each definition
 * from the JSON file <id>.json under screens/ or queries/ of the folder named by the system
 * property vocab.models (default "models"), and answers null when the file is missing.
 */
package com.fendenor.irf.model;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fendenor.irf.inventory.query.EnquiryModel;
import com.fendenor.irf.inventory.screen.VersionModel;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

public final class ModelFactory {
    private static final ModelFactory INSTANCE = new ModelFactory();
    private final ObjectMapper mapper = new ObjectMapper();

    private ModelFactory() {
    }

    public static ModelFactory getInstance() {
        return INSTANCE;
    }

    public VersionModel getScreenMetaData(String id, RequestContext requestContext) {
        return read("screens", id, VersionModel.class);
    }

    public EnquiryModel getQueryMetaData(String id, RequestContext requestContext) {
        return read("queries", id, EnquiryModel.class);
    }

    private <T> T read(String folder, String id, Class<T> type) {
        File file = new File(new File(System.getProperty("vocab.models", "models"), folder), id + ".json");
        if (!file.isFile()) {
            return null;
        }
        try {
            return mapper.readValue(file, type);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
