package com.welvifen.grFinger;

/**
 * Receives the finger events of a capturing reader. A caller implements it and hands it in through
 * GrFinger.startCapture.
 */
public interface FingerCallBack {

    /**
     * Called when a finger is placed on the reader.
     *
     * @param idSensor The id of the sensor
     */
    void onFingerDown(String idSensor);

    /**
     * Called when the finger is removed from the reader.
     *
     * @param idSensor The id of the sensor
     */
    void onFingerUp(String idSensor);
}
