package com.fenvetix.amber.util.pojo;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * annotation that specifies the map key of a field, method or parameter.
 * 
 * @see Default
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({
        ElementType.FIELD, ElementType.METHOD,
        ElementType.PARAMETER })
@Documented
public @interface Name {
    // Argument uses this trimmed value as the alias; a blank value counts as absent.
    String value();
}
