package com.fendenor.irf.vocab;

/**
 * One validation finding: the word or item at fault, what is wrong with it, and where it was
 * found (url, operation, selection, or empty).
 */
public class Issue {
    private final String key;
    private final String message;
    private String cause;

    public Issue(String key, String message) {
        this.key = key;
        this.message = message;
    }

    public String getKey() {
        return key;
    }

    public String getMessage() {
        return message;
    }

    public String getCause() {
        return cause;
    }

    public void setCause(String cause) {
        this.cause = cause;
    }
}
