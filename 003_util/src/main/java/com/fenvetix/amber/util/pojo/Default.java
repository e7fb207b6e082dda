package com.fenvetix.amber.util.pojo;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * annotation that specifies the default value of a field, method or
 * parameter.
 * 
 * @see Name
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({
        ElementType.FIELD, ElementType.METHOD,
        ElementType.PARAMETER })
@Documented
public @interface Default {
    // Argument trims this value and treats a blank value as no default.
    String value();
}
