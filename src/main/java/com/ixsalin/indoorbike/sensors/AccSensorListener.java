/*
 * Builds the same seven-slot sample layout from accelerometer events alone, for devices without a
 * gyroscope. Each accelerometer event produces one sample at once, and the gyroscope slots stay
 * zero. Events from any other sensor type are ignored.
 */
package com.ixsalin.indoorbike.sensors;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import java.util.Arrays;

import org.HdrHistogram.AbstractHistogram;

public class AccSensorListener implements SensorEventListener, PerfByHdrHistogram {
    /**
     * These indices must match the public constants in AccGyrSensorListener, because
     * DeviceMotionArray decodes both listeners' samples with those constants.
     */
    private static final int GYRX = 0;
    private static final int GYRY = 1;
    private static final int GYRZ = 2;

    private static final int ACCX = 3;
    private static final int ACCY = 4;
    private static final int ACCZ = 5;
    private static final int TIME = 6;

    @Override
    public AbstractHistogram getHdrHistogram() {
        return perfHist;
    }

    public final AbstractHistogram perfHist;
    private static final boolean PERF_MONITORING = false;

    private final SensorEventHandler handler;
    private final double[] sampleBuffer;

    public AccSensorListener(SensorEventHandler handler) {
        perfHist = PERF_MONITORING ? HDRHistogramUtils.newHistogram() : null;
        sampleBuffer = new double[7];
        this.handler = handler;
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        //Sensor info
        final Sensor sensor = sensorEvent.sensor;
        if (sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            sampleBuffer[ACCX] = sensorEvent.values[0];
            sampleBuffer[ACCY] = sensorEvent.values[1];
            sampleBuffer[ACCZ] = sensorEvent.values[2];
            // Floating-point division keeps the sub-millisecond part, e.g. 5,123,456,789 ns
            // becomes 5.123456789 s, whereas the gyroscope listener truncates to milliseconds.
            sampleBuffer[TIME] = sensorEvent.timestamp / 1e6 / 1e3d;

            // A copy is queued so that clearing the buffer afterwards cannot alter the queued
            // sample.
            handler.enqueueEvent(Arrays.copyOf(sampleBuffer, sampleBuffer.length));
            Arrays.fill(sampleBuffer, 0);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
