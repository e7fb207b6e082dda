/*
 * Contract for matching paths against patterns. It covers whole and prefix matches, the matched
 * remainder, template variables, pattern ordering and joining two patterns.
 */
package com.fenvetix.amber.util.matcher;

import java.util.Comparator;
import java.util.Map;

public interface PathMatcher {

    boolean isPattern(String path);

    boolean match(String pattern, String path);

    boolean matchStart(String pattern, String path);

    String extractPathWithinPattern(String pattern, String path);

    Map<String, String> extractUriTemplateVariables(String pattern, String path);

    Comparator<String> getPatternComparator(String path);

    String combine(String pattern1, String pattern2);

}
