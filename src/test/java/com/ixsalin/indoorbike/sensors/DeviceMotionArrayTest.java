package com.ixsalin.indoorbike.sensors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.HdrHistogram.AbstractHistogram;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class DeviceMotionArrayTest {
    /**
     * Synchronized because batches are added by the uploader while the test thread polls the list.
     */
    private final List<List<Map<String, Object>>> events = Collections.synchronizedList(new ArrayList<>());
    /**
     * A plain list is enough here, since startUpdates reports errors before it returns.
     */
    private final List<Object> errors = new ArrayList<>();
    private ReactApplicationContext reactContext;
    private ShadowSensorManager phone;
    private Sensor acc;
    private Sensor gyr;
    private long started;

    @Before
    public void setUp() {
        Context app = RuntimeEnvironment.getApplication();
        phone = Shadows.shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        reactContext = new ReactApplicationContext(app);
        acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        gyr = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
    }

    @SuppressWarnings("unchecked")
    private void attachJs() {
        // Until this runs the context reports no active JS instance, so the module has nowhere to
        // send batches.
        reactContext.setEventEmitter((name, data) -> {
            assertEquals("DeviceMotionArray", name);
            events.add((List<Map<String, Object>>) data);
        });
    }

    private DeviceMotionArray start(Sensor... sensors) {
        for (Sensor sensor : sensors) {
            phone.addSensor(sensor);
        }
        List<NativeModule> modules = new RNSensorsPackage().createNativeModules(reactContext);
        // Recorded next to the module's construction so that sleepUntil can line up with the
        // uploader's 2 s rounds.
        started = System.currentTimeMillis();
        DeviceMotionArray module = (DeviceMotionArray) modules.get(0);
        module.setUpdateInterval(20);
        module.startUpdates(error -> errors.add(error[0]));
        return module;
    }

    private void send(Sensor sensor, long timestamp, float x, float y, float z) {
        phone.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setTimestamp(timestamp).setValues(new float[] {x, y, z}).build());
    }

    /** Sleeps until the given time after the module's construction; its uploader runs every 2 s from then. */
    private void sleepUntil(long millisAfterStart) throws InterruptedException {
        Thread.sleep(Math.max(0, started + millisAfterStart - System.currentTimeMillis()));
    }

    private List<Map<String, Object>> awaitEvent() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 3000;
        // Polls every 20 ms for up to 3 s, which is longer than one 2 s upload round.
        while (events.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        // Exactly one batch is required; a second round that also uploads fails the test.
        assertEquals(1, events.size());
        return events.get(0);
    }

    private static void assertSample(Map<String, Object> sample, double... values) {
        String[] keys = {"accx", "accy", "accz", "gyrx", "gyry", "gyrz", "timestamp"};
        for (int i = 0; i < keys.length; i++) {
            // Values follow the order of the keys, and the timestamp is in seconds.
            assertEquals(keys[i], values[i], (Double) sample.get(keys[i]), 1e-12);
        }
    }

    @Test
    public void registersOneDeviceMotionArrayModuleAndNoViewManagers() {
        List<NativeModule> modules = new RNSensorsPackage().createNativeModules(reactContext);
        assertEquals(1, modules.size());
        assertEquals("DeviceMotionArray", modules.get(0).getName());
        assertTrue(new RNSensorsPackage().createViewManagers(reactContext).isEmpty());
    }

    @Test
    public void withGyroscopePairsLatestValuesAndTruncatesTimeToMilliseconds() throws Exception {
        attachJs();
        start(acc, gyr);
        SensorEventListener listener = phone.getListeners().get(0);
        assertTrue(listener instanceof AccGyrSensorListener);
        // No histogram is expected on the listener in this setup.
        assertNull(((PerfByHdrHistogram) listener).getHdrHistogram());

        // The expected pairs: acc (9,9,9) is replaced by (1,2,3) before any gyro reading, which
        // gives sample 0 with gyro (4,5,6) at 1_234_567_890 ns, cut to 1.234 s.
        send(acc, 1, 9, 9, 9);
        send(acc, 2, 1, 2, 3);
        send(gyr, 1_234_567_890L, 4, 5, 6);
        // Gyro (9,9,9) is replaced by (7,8,9) before acc (10,11,12), which gives sample 1 at
        // 2_000_999_999 ns, cut to 2.0 s and not rounded to 2.001; the last two events form a
        // third sample that is not checked.
        send(gyr, 3, 9, 9, 9);
        send(gyr, 2_000_999_999L, 7, 8, 9);
        send(acc, 4, 10, 11, 12);
        send(acc, 5, 0, 0, 1);
        send(gyr, 3_000_000_000L, 0, 1, 0);

        List<Map<String, Object>> samples = awaitEvent();
        assertEquals(3, samples.size());
        assertSample(samples.get(0), 1, 2, 3, 4, 5, 6, 1.234);
        assertSample(samples.get(1), 10, 11, 12, 7, 8, 9, 2.0);
    }

    @Test
    public void withoutGyroscopeSamplesAccelerometerAloneWithSubMillisecondTime() throws Exception {
        attachJs();
        start(acc);
        SensorEventListener listener = phone.getListeners().get(0);
        assertTrue(listener instanceof AccSensorListener);
        assertNull(((PerfByHdrHistogram) listener).getHdrHistogram());

        // Without a gyroscope each accelerometer event is its own sample, with zero gyro fields
        // and the full time in seconds: 1_234_567_890 ns gives 1.23456789.
        send(acc, 1_234_567_890L, 1, 2, 3);
        send(acc, 2_000_000_000L, 4, 5, 6);
        send(acc, 3_000_000_000L, 7, 8, 9);

        List<Map<String, Object>> samples = awaitEvent();
        assertEquals(3, samples.size());
        assertSample(samples.get(0), 1, 2, 3, 0, 0, 0, 1.23456789);
        assertEquals(7.0, samples.get(2).get("accx"));
    }

    @Test
    public void startUpdatesReportsMissingSensors() {
        start();
        // With no accelerometer the module reports an error and registers no listener.
        assertEquals(List.of("No Accelerometer found"), errors);
        assertTrue(phone.getListeners().isEmpty());

        errors.clear();
        DeviceMotionArray module = start(acc);
        // A missing gyroscope is reported, but the module still listens to the accelerometer.
        assertEquals(List.of("No Gyroscope found"), errors);
        assertTrue(phone.hasListener(phone.getListeners().get(0), acc));

        // Calling startUpdates again with a null callback must throw, both while the accelerometer
        // is present and after it is removed.
        assertThrows(RuntimeException.class, () -> module.startUpdates(null));
        phone.removeSensor(acc);
        assertThrows(RuntimeException.class, () -> module.startUpdates(null));
    }

    @Test
    public void uploadsBatchesOfThreeOrMoreInArrivalOrderAndDropsThemWithoutJs() throws Exception {
        start(acc);
        send(acc, 1, 1, 0, 0);
        send(acc, 2, 2, 0, 0);
        send(acc, 3, 3, 0, 0);
        // The round at 2 s finds three samples but no JS instance, so those samples must be
        // dropped and never sent later.
        sleepUntil(3000);

        attachJs();
        send(acc, 4, 4, 0, 0);
        send(acc, 5, 5, 0, 0);
        // Two samples stay below the threshold of three, so the round at 4 s must send nothing.
        sleepUntil(5000);
        assertTrue(events.isEmpty());

        // A third sample lets the round at 6 s upload values 4, 5 and 6 in the order they arrived.
        send(acc, 6, 6, 0, 0);
        List<Map<String, Object>> samples = awaitEvent();
        assertEquals(3, samples.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(4.0 + i, samples.get(i).get("accx"));
        }
    }

    @Test
    public void stopUpdatesUnregistersBothSensorsAndDropsPendingSamples() throws Exception {
        attachJs();
        DeviceMotionArray module = start(acc, gyr);
        SensorEventListener listener = phone.getListeners().get(0);
        // Two samples stay below the upload threshold, so the uploader's first round cannot send them.
        for (int i = 0; i < 2; i++) {
            send(acc, i, 1, 2, 3);
            send(gyr, i, 4, 5, 6);
        }

        // Both sensors must lose the module's listener when updates stop.
        module.stopUpdates();
        assertFalse(phone.hasListener(listener, acc));
        assertFalse(phone.hasListener(listener, gyr));

        // Restarting the same module must begin empty: the batch holds three samples with accx 7,
        // and none of the earlier pairs.
        module.startUpdates(error -> errors.add(error[0]));
        for (int i = 0; i < 3; i++) {
            send(acc, i, 7, 8, 9);
            send(gyr, i, 4, 5, 6);
        }
        List<Map<String, Object>> samples = awaitEvent();
        assertEquals(3, samples.size());
        for (Map<String, Object> sample : samples) {
            assertEquals(7.0, sample.get("accx"));
        }
    }

    @Test
    public void distributionToStringReportsValuesDividedByAThousand() {
        AbstractHistogram histogram = HDRHistogramUtils.newHistogram();
        histogram.recordValue(1500);
        histogram.recordValue(3_600_000_000L);
        String distribution = HDRHistogramUtils.distributionToString(histogram);
        assertTrue(distribution, distribution.contains(" 1.500 "));
        // Max shows 3600809.983 rather than 3600000.000 because the histogram reports the top of
        // the bucket that holds 3_600_000_000 ns, divided by a thousand.
        assertTrue(distribution, distribution.contains("Max     =  3600809.983"));
    }
}
