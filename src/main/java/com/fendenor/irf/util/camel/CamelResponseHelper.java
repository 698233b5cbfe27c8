package com.fendenor.irf.util.camel;

import com.fendenor.irf.integration.json.JSONHelper;

import org.apache.camel.Exchange;
import org.json.JSONObject;

public final class CamelResponseHelper {

    private CamelResponseHelper() {
    }

    /**
     * Sets the HTTP status and a body {"error": {"msg": message}}, the form of the processor's
     * own domainId error. Like the processor, it answers on the out message.
     */
    public static void createErrorResponse(Exchange exchange, String message, int status) {
        JSONObject error = new JSONObject();
        error.put("msg", message);
        JSONObject response = new JSONObject();
        response.put("error", error);
        exchange.getOut().setHeader(Exchange.HTTP_RESPONSE_CODE, status);
        exchange.getOut().setBody(JSONHelper.convertToJackson(response));
    }
}
