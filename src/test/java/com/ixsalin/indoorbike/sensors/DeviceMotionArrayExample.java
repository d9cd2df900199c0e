/*
 * Replays recorded accelerometer and gyroscope readings through the DeviceMotionArray module and
 * prints each event it emits. The file is read twice: the first pass makes one shadow sensor per
 * distinct first field, and the second pass turns each line into a sensor event. Sensors are added
 * before startUpdates, because that call looks them up.
 */
package com.ixsalin.indoorbike.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.facebook.react.bridge.ReactApplicationContext;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/**
 * The start: does a React Native app's part under Robolectric, on the sensor readings in the file
 * that -Dreadings names (lines "acc|gyr,timestamp ns,x,y,z"). Not part of the default test run:
 * mvn -q test -Dtest=DeviceMotionArrayExample -Dreadings=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceMotionArrayExample {
    @Test
    public void run() throws Exception {
        List<String> lines = Files.readAllLines(Paths.get(System.getProperty("readings")));
        Context app = RuntimeEnvironment.getApplication();
        ShadowSensorManager phone = Shadows.shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        Map<String, Sensor> sensors = new HashMap<>();
        for (String line : lines) {
            // A repeated kind reuses the sensor already made, an empty one is skipped, and any
            // kind other than acc, gyr included, becomes a gyroscope.
            String kind = line.split(",")[0].trim();
            if (!kind.isEmpty() && !sensors.containsKey(kind)) {
                Sensor sensor = ShadowSensor.newInstance(kind.equals("acc") ? Sensor.TYPE_ACCELEROMETER : Sensor.TYPE_GYROSCOPE);
                phone.addSensor(sensor);
                sensors.put(kind, sensor);
            }
        }

        ReactApplicationContext reactContext = new ReactApplicationContext(app);
        reactContext.setEventEmitter((eventName, data) -> {
            System.out.println(eventName);
            for (Object sample : (List<?>) data) {
                System.out.println("  " + sample);
            }
        });
        // The package builds only this module, so the cast on the first entry holds.
        DeviceMotionArray module = (DeviceMotionArray) new RNSensorsPackage().createNativeModules(reactContext).get(0);
        module.setUpdateInterval(20);
        module.startUpdates(error -> System.out.println(error[0]));

        for (String line : lines) {
            String[] f = line.split(",");
            // Lines with another field count are skipped, though their first field may already
            // have made a sensor; Float.parseFloat ignores spaces around the values.
            if (f.length == 5) {
                phone.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                        .setSensor(sensors.get(f[0].trim()))
                        .setTimestamp(Long.parseLong(f[1].trim()))
                        .setValues(new float[] {Float.parseFloat(f[2]), Float.parseFloat(f[3]), Float.parseFloat(f[4])})
                        .build());
            }
        }
        // The uploader runs every 2 s from the module's construction, so 2.5 s lets one round emit
        // the replayed samples before updates stop.
        Thread.sleep(2500);
        module.stopUpdates();
    }
}
