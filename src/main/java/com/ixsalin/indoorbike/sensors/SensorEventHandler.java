/*
 * Receives finished samples from the listeners and exposes the configured update interval.
 */
package com.ixsalin.indoorbike.sensors;

public interface SensorEventHandler {

    int getUpdateInterval();

    void enqueueEvent(double[] sample);
}
