/*
 * Combines accelerometer and gyroscope readings into one seven-slot sample and hands a copy to a
 * SensorEventHandler once both kinds have arrived since the last hand-off. Gyroscope x/y/z fill
 * slots 0–2, accelerometer x/y/z fill slots 3–5, and time in seconds fills slot 6. Each event
 * overwrites its own three slots, so if several events of one kind arrive before the other, only
 * the latest one is kept. The timestamp is taken only from the gyroscope event.
 */
package com.ixsalin.indoorbike.sensors;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import java.util.Arrays;

import org.HdrHistogram.AbstractHistogram;

public class AccGyrSensorListener implements SensorEventListener, PerfByHdrHistogram {
    /**
     * Slot indices are public because DeviceMotionArray reads every queued sample through them,
     * including samples built by AccSensorListener.
     */
    public static final int GYRX = 0;
    public static final int GYRY = 1;
    public static final int GYRZ = 2;

    public static final int ACCX = 3;
    public static final int ACCY = 4;
    public static final int ACCZ = 5;
    public static final int TIME = 6;

    @Override
    public AbstractHistogram getHdrHistogram() {
        return perfHist;
    }

    public final AbstractHistogram perfHist;
    private static final boolean PERF_MONITORING = false;

    private final SensorEventHandler handler;
    private final double[] sampleBuffer;

    private boolean gotGyr;
    private boolean gotAcc;

    public AccGyrSensorListener(SensorEventHandler handler) {
        // While PERF_MONITORING is false no histogram is built, and getHdrHistogram returns null.
        perfHist = PERF_MONITORING ? HDRHistogramUtils.newHistogram() : null;
        sampleBuffer = new double[7];
        Arrays.fill(sampleBuffer, 0);
        this.handler = handler;
        this.gotAcc = false;
        this.gotGyr = false;
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        final Sensor sensor = sensorEvent.sensor;
        if (sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            sampleBuffer[ACCX] = sensorEvent.values[0];
            sampleBuffer[ACCY] = sensorEvent.values[1];
            sampleBuffer[ACCZ] = sensorEvent.values[2];
            this.gotAcc = true;
        } else if (sensor.getType() == Sensor.TYPE_GYROSCOPE) {
            sampleBuffer[GYRX] = sensorEvent.values[0];
            sampleBuffer[GYRY] = sensorEvent.values[1];
            sampleBuffer[GYRZ] = sensorEvent.values[2];
            // The long division truncates nanoseconds to whole milliseconds before converting to
            // seconds, e.g. 5,123,456,789 ns becomes 5123, then 5.123 s.
            sampleBuffer[TIME] = sensorEvent.timestamp / 1000000L / 1000d;
            this.gotGyr = true;
        }

        // Emit one sample once both accelerometer and gyroscope values arrived
        if (this.gotAcc && this.gotGyr) {
            // The copy is needed because the buffer is reused and zeroed on the next line, and the
            // queued sample must not change after it is handed off.
            handler.enqueueEvent(Arrays.copyOf(sampleBuffer, sampleBuffer.length));
            Arrays.fill(sampleBuffer, 0);
            this.gotAcc = false;
            this.gotGyr = false;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
