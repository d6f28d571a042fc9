package com.welvifen.grFinger;

/**
 * Receives the plug and unplug events of the fingerprint readers. A caller implements it and hands
 * it in through GrFinger.initializeCapture.
 */
public interface StatusCallBack {

    /**
     * Called when a reader is plugged in.
     *
     * @param idSensor The id of the sensor
     */
    void onPlug(String idSensor);

    /**
     * Called when a reader is unplugged.
     *
     * @param idSensor The id of the sensor
     */
    void onUnplug(String idSensor);
}
