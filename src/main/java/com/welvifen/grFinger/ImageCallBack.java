package com.welvifen.grFinger;

/**
 * Receives the images captured by a reader. A caller implements it and hands it in through
 * GrFinger.startCapture.
 */
public interface ImageCallBack {

    /**
     * Called when the reader has captured an image.
     *
     * @param idSensor The id of the sensor
     * @param fingerprint The captured image
     */
    void onImage(String idSensor, FingerprintImage fingerprint);
}
