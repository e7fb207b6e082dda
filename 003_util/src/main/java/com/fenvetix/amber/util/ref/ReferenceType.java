/*
 * Lists the four reference strengths, from strong down to phantom.
 */
package com.fenvetix.amber.util.ref;

/**
 * Reference类型.
 */
@SuppressWarnings("javadoc")
public enum ReferenceType {
    
    STRONG,
    
    SOFT,
    
    WEAK,
    
    PHANTOM;
}
