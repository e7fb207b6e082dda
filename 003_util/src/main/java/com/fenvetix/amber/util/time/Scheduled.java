/*
 * Exposes one long value, the scheduled time of the implementing object.
 */
package com.fenvetix.amber.util.time;

public interface Scheduled {

    long getScheduled();
}
