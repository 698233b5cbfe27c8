package com.fendenor.irf.integration.json;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.json.JSONObject;

public final class JSONHelper {

    private JSONHelper() {
    }

    /**
     * A mapper for request bodies: properties the target class does not hold are ignored.
     */
    public static ObjectMapper createObjectMapper() {
        return new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    /**
     * The same JSON as a Jackson tree.
     */
    public static JsonNode convertToJackson(JSONObject json) {
        try {
            return createObjectMapper().readTree(json.toString());
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
