/*
 * Exposes a component's performance histogram; the listeners return null when monitoring is off.
 */
package com.ixsalin.indoorbike.sensors;

import org.HdrHistogram.AbstractHistogram;

public interface PerfByHdrHistogram {
    AbstractHistogram getHdrHistogram();
}
