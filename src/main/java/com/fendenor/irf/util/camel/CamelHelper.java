/*
 * Reads a Camel message body as a String through Camel's type conversion.
 */
package com.fendenor.irf.util.camel;

import org.apache.camel.Message;

public final class CamelHelper {

    private CamelHelper() {
    }

    public static String getBodyAsString(Message message) {
        return message.getBody(String.class);
    }
}
