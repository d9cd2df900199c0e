/*
 * React Native module that streams motion samples to JavaScript in batches. The constructor picks
 * AccGyrSensorListener if a gyroscope is listed and AccSensorListener otherwise. The chosen
 * listener pushes samples through enqueueEvent, and a background thread wakes about every two
 * seconds to drain the queue into an array of maps, which it emits as a "DeviceMotionArray" event.
 * enqueueEvent, the upload step and the clearing in stopUpdates all hold the module's monitor, so
 * queueCount stays equal to the queue's size.
 */
package com.ixsalin.indoorbike.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.RCTNativeAppEventEmitter;

import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.HdrHistogram.AbstractHistogram;

public class DeviceMotionArray extends ReactContextBaseJavaModule implements SensorEventHandler {
    /**
     * The counter is static, so uploader ids are unique across every module instance in the
     * process.
     */
    private static final AtomicInteger threadCount = new AtomicInteger();

    final private static String TAG = "DEVICEMOTIONARRAY";
    private final ReactApplicationContext reactContext;
    private final SensorManager sensorManager;

    private SensorEventListener listener;
    private final ConcurrentLinkedQueue<double[]> queue;
    private final AtomicInteger queueCount;
    private final Thread uploaderThread;
    private final QueueUploader uploader;

    /**
     * Stays 0 until setUpdateInterval is called; RNSensorManagerHelper treats it as milliseconds.
     */
    private int interval;

    private static final boolean PERF_MONITORING = false;

    /**
     * Milliseconds slept between upload attempts.
     */
    private static final long UPLOAD_INTERVAL = 2000;

    class QueueUploader implements Runnable {
        public final AbstractHistogram perfHist;
        // Only the most recently created uploader keeps running
        private final int threadId = threadCount.incrementAndGet();

        QueueUploader() {
           this.perfHist = PERF_MONITORING ? HDRHistogramUtils.newHistogram() : null;
        }

        private void upload() {
            int itemCount = queueCount.get();

            // When two or fewer samples are queued, nothing is sent and they wait for a later
            // round; e.g. with a count of 2 the method returns and both samples stay.
            if (itemCount <= 2) {
                return;
            }

            WritableArray array = Arguments.createArray();

            for (int i = 0; i < itemCount; i++) {
                double[] element = queue.poll();

                if (element == null) {
                    // Not reached while the count and the queue change together under the
                    // module's lock; nothing is sent and the counter is left unchanged.
                    return;
                }

                WritableMap deviceMotionMap = Arguments.createMap();
                // Fields are decoded with the combined listener's indices; samples from
                // AccSensorListener carry 0 for every gyr field.
                deviceMotionMap.putDouble("accx", element[AccGyrSensorListener.ACCX]);
                deviceMotionMap.putDouble("accy", element[AccGyrSensorListener.ACCY]);
                deviceMotionMap.putDouble("accz", element[AccGyrSensorListener.ACCZ]);
                deviceMotionMap.putDouble("gyrx", element[AccGyrSensorListener.GYRX]);
                deviceMotionMap.putDouble("gyry", element[AccGyrSensorListener.GYRY]);
                deviceMotionMap.putDouble("gyrz", element[AccGyrSensorListener.GYRZ]);
                deviceMotionMap.putDouble("timestamp", element[AccGyrSensorListener.TIME]);
                array.pushMap(deviceMotionMap);
            }

            // Only the polled amount is subtracted.
            queueCount.getAndAdd(-itemCount);

            sendEvent("DeviceMotionArray", array);
        }

        @Override
        public void run() {
            while (true) {
                try {
                    // A newer uploader has taken a higher id, so this thread leaves its loop.
                    if (threadId != threadCount.get()) {
                        break;
                    }

                    // Locks the outer module, the same monitor held by enqueueEvent and
                    // stopUpdates, so no sample is added or cleared during a drain.
                    synchronized (DeviceMotionArray.this) {
                        upload();
                    }

                    Thread.sleep(UPLOAD_INTERVAL);
                } catch (InterruptedException e) {
                    Log.w(TAG, "DeviceMotionArray::QueueUploader thread interrupted");
                }
            }
        }
    }

    public DeviceMotionArray(ReactApplicationContext reactContext) {
        super(reactContext);

        this.reactContext = reactContext;

        sensorManager = (SensorManager) reactContext.getSystemService(Context.SENSOR_SERVICE);

        List<Sensor> sensorList = sensorManager.getSensorList(Sensor.TYPE_ALL);

        // Every gyroscope in the list replaces the listener with a fresh AccGyrSensorListener; the
        // accelerometer-only listener is used only when no gyroscope is listed.
        for (Sensor s:sensorList) {
            if(s.getType() == Sensor.TYPE_GYROSCOPE) {
                listener = new AccGyrSensorListener(this);
                Log.i(TAG,"Sensor Accelerometer and Gyroscope is present will use both");
            }
            Log.d(TAG, "Sensor found " + s.toString());

        }
        if(listener == null) {
            listener = new AccSensorListener(this);
            Log.w(TAG,"Sensor only Accelerometer present");
        }


        queue = new ConcurrentLinkedQueue<>();
        queueCount = new AtomicInteger(0);

        uploader = new QueueUploader();
        uploaderThread = new Thread(uploader);
        // The uploader runs from construction onwards; before startUpdates it just finds an empty
        // queue each round.
        uploaderThread.start();
    }
    @ReactMethod
    public void setUpdateInterval(int interval) {
        this.interval = interval;
    }

    @Override
    public int getUpdateInterval() {
        return this.interval;
    }

    @Override
    public synchronized void enqueueEvent(double[] sample) {
        queue.add(sample);
        queueCount.incrementAndGet();
    }

    @ReactMethod
    public void startUpdates(Callback error) {
        // The chosen listener is registered for both the accelerometer and the gyroscope; errors
        // reach JavaScript through the callback.
        RNSensorManagerHelper.startUpdates(error, sensorManager, listener, interval);
    }

    @ReactMethod
    public void stopUpdates() {
        RNSensorManagerHelper.stopUpdates(sensorManager, listener);
        // Held so the counter reset and the queue clear never interleave with a drain.
        synchronized (this) {
            queueCount.getAndSet(0);
            queue.clear();
        }
    }

    protected final void sendEvent(String eventName, Object params) {
        // Without an active catalyst instance, the batch has already been removed from the queue
        // and is dropped.
        if (reactContext != null && reactContext.hasActiveCatalystInstance()) {
            reactContext
                .getJSModule(RCTNativeAppEventEmitter.class)
                .emit(eventName, params);
        }
    }

    @Override
    public String getName() { return "DeviceMotionArray"; }
}
