/*
 * Wraps the GrFinger native library and runs a loop that polls it for device events. The
 * constructor loads the GrFingerJava library, and the declared native methods are thin entry
 * points that each return an int code. Once the thread is started, run calls the native
 * getCallBacks every 10 ms. The private callback methods, which no Java code here calls, are
 * reached from the native side: they route image and finger events to listeners keyed by reader
 * serial number, and plug events to the one status listener. finish stops the loop.
 */
package com.welvifen.grFinger;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The instance is its own polling thread, so the caller starts it with start() and stops it with
 * finish().
 */
class GrFingerNative extends Thread {

    protected GrFingerNative(GrFinger grFinger) {
        System.loadLibrary("GrFingerJava");
        this.grFinger = grFinger;
        // Recording this object lets run's loop test pass only on this thread; calling run()
        // directly from another thread exits at once, because currentThread differs.
        pollingThread = this;
    }

    /**
     * File names reach these methods as byte arrays, which the installer builds with
     * GrFinger.getCString.
     */
    protected native int GrSetFileToKill_native(byte[] filename);

    protected native int GrDoKillFilesOnExit_native();

    protected native int GrSetCurrentDirectory_native(byte[] filename);

    protected native int GrCapInitialize_native();

    protected native int GrCapFinalize_native();

    protected native int GrCapStartCapture_native(String serialNumber);

    protected native int GrCapStopCapture_native(String serialNumber);

    protected native int GrCapSaveRawImageToFile_native(byte[] rawImage, int width, int height,
            byte[] fileName, int imageFormat);

    protected native int GrCapLoadImageFromFile_native(byte[] fileName, int imageFormat);

    protected native int GrExtract_native(byte[] rawImage, int width, int height, int resolution,
            byte[] template, int[] templateSize, int contextId);

    protected native int GrInitialize_native();

    protected native int GrFinalize_native();

    protected native int GrCreateContext_native(int[] contextResult);

    protected native int GrDestroyContext_native(int contextId);

    protected native int GrVerify_native(byte[] template1, byte[] template2, int[] scoreResult, int contextId);

    protected native int GrIdentifyPrepare_native(byte[] templateCandidate, int contextId);

    protected native int GrIdentify_native(byte[] templateRepository, int[] scoreResult, int contextId);

    protected native int GrSetIdentifyParameters_native(int threshold, int rotationTolerance, int contextId);

    protected native int GrSetVerifyParameters_native(int threshold, int rotationTolerance, int contextId);

    protected native int GrGetIdentifyParameters_native(int[] threshold, int[] rotationTolerance, int contextId);

    protected native int GrGetVerifyParameters_native(int[] threshold, int[] rotationTolerance, int contextId);

    protected native int GrSetTemplateParameters_native(short templateVersion, short presetVersion, int compressedSize);

    protected native int GrSetBiometricDisplayColors_native(int minutiaColor, int selectedMinutiaColor, int newMinutiaColor,
            int ridgeColor, int bifurcationColor, int endingColor);

    protected native int GrBiometricDisplay_native(byte[] template,
            byte[] rawImage, int width, int height, int resolution,
            int[] imageResult, int contextId);

    protected native int GrCapRawImageToHandle_native(byte[] rawImage, int width, int height, int[] hmap);

    protected native int GrGetGrFingerVersion_native(byte[] majorVersion, byte[] minorVersion);

    protected void setFingerCallBack(String serialNumber, FingerCallBack grFingerCallBack) {
        // One listener per serial number: registering again for the same reader replaces the
        // earlier one.
        fingerCallBack.put(serialNumber, grFingerCallBack);
    }

    protected void setImageCallBack(String serialNumber, ImageCallBack grImageCallBack) {
        imageCallBack.put(serialNumber, grImageCallBack);
    }

    protected void removeFingerCallBack(String serialNumber) {
        // Removing a reader that has no listener changes nothing.
        fingerCallBack.remove(serialNumber);
    }

    protected void removeImageCallBack(String serialNumber) {
        imageCallBack.remove(serialNumber);
    }

    private native void getCallBacks();

    private void callbackImage(String number, int width, int height, byte[] image, int depth) {
        // The image object is built before the lookup, so it is created even when no listener
        // takes it.
        FingerprintImage fi = new FingerprintImage(grFinger, image, width, height, depth);
        // An image for a serial number with no image callback registered is dropped.
        ImageCallBack call = imageCallBack.get(number);
        if (call != null) {
            call.onImage(number, fi);
        }
    }

    private void callbackStatus(String name, int operation) {
        // Other operation codes are ignored, and so is every code while no status callback is
        // set. The callback is read once, so removing it meanwhile can't fail the call.
        StatusCallBack call = statusCallBack;
        if (call == null) {
            return;
        }
        // With the constants below, operation 21 calls onPlug and 20 calls onUnplug.
        switch (operation) {
            case GrFingerNative.GR_PLUG:
                call.onPlug(name);
                break;
            case GrFingerNative.GR_UNPLUG:
                call.onUnplug(name);
                break;
        }
    }

    private void callbackFinger(String number, int operation) {
        // An event for a serial number with no finger callback registered is dropped.
        FingerCallBack call = fingerCallBack.get(number);
        if (call == null) {
            return;
        }
        // Operation 11 calls onFingerDown and 10 calls onFingerUp; any other code does nothing.
        switch (operation) {
            case GrFingerNative.GR_FINGER_DOWN:
                call.onFingerDown(number);
                break;
            case GrFingerNative.GR_FINGER_UP:
                call.onFingerUp(number);
                break;
        }
    }

    public void run() {
        Thread thisThread = Thread.currentThread();
        // The loop ends once finish clears the field. The constructor sets it, so a finish that
        // comes before the loop starts ends it too.
        while (pollingThread == thisThread) {
            // Listeners invoked during this native call run on the polling thread, so a slow
            // listener delays the next poll.
            getCallBacks();
            try {
                // Interrupts are swallowed here and do not end the loop; only finish does.
                Thread.sleep(10);
            } catch (Exception ee) {
            }
        }
    }

    public void finish() {
        // This returns without waiting. A poll already running completes, but once the sleep ends
        // the loop test fails and no further poll starts.
        pollingThread = null;
    }

    protected void setStatusCallBack(StatusCallBack statusCall) {
        // Only one status listener exists, and a new one replaces the old.
        statusCallBack = statusCall;
    }

    protected void removeStatusCallBack() {
        statusCallBack = null;
    }
    /**
     * Set from the caller's thread and read by the polling thread, so the maps are synchronized and
     * the status callback is volatile.
     */
    private Map<String, ImageCallBack> imageCallBack = Collections.synchronizedMap(new HashMap<>());
    private Map<String, FingerCallBack> fingerCallBack = Collections.synchronizedMap(new HashMap<>());
    volatile private StatusCallBack statusCallBack;
    private GrFinger grFinger;
    volatile private Thread pollingThread;
    /**
     * These values must match the operation codes the native side passes to callbackStatus and
     * callbackFinger.
     */
    private static final int GR_PLUG = 21;
    private static final int GR_UNPLUG = 20;
    private static final int GR_FINGER_DOWN = 11;
    private static final int GR_FINGER_UP = 10;
}
