/*
 * Creates the HdrHistogram instances used for optional performance monitoring and prints a
 * histogram's percentile distribution as a string.
 */
package com.ixsalin.indoorbike.sensors;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.HdrHistogram.AbstractHistogram;
import org.HdrHistogram.Histogram;

public class HDRHistogramUtils {
    static final long highestTrackableValue = 3_600_000_000L;
    /**
     * Values are recorded to three significant decimal digits of precision.
     */
    static final int numberOfSignificantValueDigits = 3;

    public static String distributionToString(AbstractHistogram hist) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(os);
        hist.outputPercentileDistribution(ps,
                1000.0);
        return os.toString();
    }

    public static AbstractHistogram newHistogram() {
        return new Histogram(highestTrackableValue, numberOfSignificantValueDigits);
    }
}
