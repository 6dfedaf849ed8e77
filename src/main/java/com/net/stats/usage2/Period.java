/*
 * Span kinds that set queryPeriods' count, alignment and step.
 */
package com.net.stats.usage2;

public enum Period {

    DAILY,
    WEEKLY,
    MONTHLY,
    YEARLY,
    TOTAL,
    CUSTOM
}
