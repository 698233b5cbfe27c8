/*
 * Builds a Logger around the SLF4J logger named for the given class; each call makes a new
 * wrapper.
 */
package com.fendenor.irf.logging;

public final class LoggerFactory {

    private LoggerFactory() {
    }

    public static Logger getLogger(Class<?> clazz) {
        return new Logger(org.slf4j.LoggerFactory.getLogger(clazz));
    }
}
