/*
 * Static string helpers for names and URL paths.
 */
package com.fendenor.irf.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class URLHelper {
    /**
     * Captures the text between braces when it holds no "}" or "/", so "{a/b}" is not taken as an
     * argument.
     */
    private static final Pattern URL_ARGUMENT = Pattern.compile("\\{([^}/]+)\\}");

    private URLHelper() {
    }

    /**
     * "address" gives "Address".
     */
    public static String toUpperCaseFirstLetter(String word) {
        if (word == null || word.isEmpty()) {
            return word;
        }
        return Character.toUpperCase(word.charAt(0)) + word.substring(1);
    }

    /**
     * "getAccountBalances" gives {"get", "Account", "Balances"}.
     */
    public static String[] splitCamelCase(String word) {
        // Splits before an upper-case letter that follows a lower-case letter or digit, and inside
        // a run of capitals before the last one when a lower-case letter follows it, so
        // "parseURLArguments" gives {"parse", "URL", "Arguments"}.
        return word.split("(?<=[a-z0-9])(?=[A-Z])|(?<=[A-Z])(?=[A-Z][a-z])");
    }

    /**
     * "/holdings/accounts/{accountId}/status/{status}" gives [accountId, status].
     */
    public static List<String> parseURLArguments(String url) {
        List<String> arguments = new ArrayList<>();
        Matcher matcher = URL_ARGUMENT.matcher(url);
        while (matcher.find()) {
            arguments.add(matcher.group(1));
        }
        return arguments;
    }
}
