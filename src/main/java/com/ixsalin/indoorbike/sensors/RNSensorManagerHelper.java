/*
 * Registers one listener with the default accelerometer and gyroscope and later unregisters it.
 * The sensors are kept in static fields so that stopUpdates releases the same ones startUpdates
 * found; this state is shared by all callers, and a second start overwrites it. A missing sensor
 * is reported through the callback when there is one, and thrown as a RuntimeException otherwise.
 */
package com.ixsalin.indoorbike.sensors;

import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import com.facebook.react.bridge.Callback;

public class RNSensorManagerHelper {
    private static Sensor accelerometer;
    private static Sensor gyroscope;

    public static void startUpdates(Callback error, SensorManager sensorManager, SensorEventListener listener, int interval) {

        // Converts the interval from milliseconds to the microsecond delay registerListener takes,
        // e.g. 20 becomes 20000.
        int sensorDelay = interval * 1000;

        Log.i("INFO","Sensor Sampling interval for sensor manager " + sensorDelay);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer != null) {
            sensorManager.registerListener(listener, accelerometer, sensorDelay);
            Log.i("INFO","Sensor acc registered");

        } else if (error != null) {
            error.invoke("No Accelerometer found");
            return;
        } else {
            throw new RuntimeException("No Accelerometer found");
        }
        gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        // A missing gyroscope is reported, but the accelerometer registration already made is
        // kept.
        if (gyroscope != null) {
            sensorManager.registerListener(listener, gyroscope, sensorDelay);
            Log.i("INFO","Sensor gyro registered");
        } else if (error != null) {
            error.invoke("No Gyroscope found");
        } else {
            throw new RuntimeException("No Gyroscope found");
        }
    }

    public static void stopUpdates(SensorManager sensorManager, SensorEventListener listener) {
        Log.i("INFO","Sensor stopping updates");
        sensorManager.unregisterListener(listener, accelerometer);
        sensorManager.unregisterListener(listener, gyroscope);

        // Cleared so a later stop without a new start unregisters nothing stale.
        accelerometer = null;
        gyroscope = null;
    }
}
