/*
 * Gives the next run time from the last one; ReschedulingRunnable stops rescheduling on null.
 */
package com.fenvetix.amber.util.task;

import java.util.Date;

public interface Trigger {
    
    Date nextExecutionTime(Date lastExecuted);
    
}
