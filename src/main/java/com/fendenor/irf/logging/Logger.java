/*
 * Thin wrapper that passes each message, and for one error overload a Throwable as well, straight
 * to the SLF4J logger it holds; it adds no formatting of its own.
 */
package com.fendenor.irf.logging;

/**
 * The framework's logger, handing every call on to SLF4J.
 */
public class Logger {
    private final org.slf4j.Logger delegate;

    /**
     * Package-private, so callers obtain instances through LoggerFactory.
     */
    Logger(org.slf4j.Logger delegate) {
        this.delegate = delegate;
    }

    public void info(String message) {
        delegate.info(message);
    }

    public void warn(String message) {
        delegate.warn(message);
    }

    public void debug(String message) {
        delegate.debug(message);
    }

    public void error(String message) {
        delegate.error(message);
    }

    public void error(String message, Throwable throwable) {
        delegate.error(message, throwable);
    }
}
