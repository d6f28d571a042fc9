/*
 * Java front end to the native fingerprint library: it creates one shared native wrapper, forwards
 * capture, extraction, matching and display requests to it, and turns negative native status codes
 * into GrErrorException. The wrapper lives in a static field, so only one GrFinger can be
 * initialized at a time, and a second constructor call fails until the first has been finalized.
 * Every public operation except finalize first checks that the wrapper exists, and otherwise
 * throws GR_ERROR_NOT_INITIALIZED. Results come back through one-element arrays filled by the
 * native calls and are wrapped into FingerprintTemplate, MatchingResult, MatchParameters, Version
 * or a MemoryImageSource.
 */
package com.welvifen.grFinger;

import java.awt.Color;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageProducer;
import java.awt.image.MemoryImageSource;
import java.lang.reflect.Constructor;


/**
 * Class that loads and calls the native methods.
 */
public class GrFinger {

    /**
     * Holds the owning GrFinger and defines no loading logic of its own, so loadClass follows
     * ClassLoader's standard parent-first lookup.
     */
    private static class GrFingerNativeClassLoader extends ClassLoader {
        final GrFinger gf;

        public GrFingerNativeClassLoader (GrFinger pgf) {
            gf = pgf; // Keeps a reference to the owning GrFinger
        }
    }

    /**
     * Static and shared by all instances. Non-null means a wrapper has been built, initialized and
     * started; it is cleared when initialization fails or when finalize completes.
     */
    private static GrFingerNative grFingerNative = null;

    private boolean livingDead = true;

    /**
     * The order is: build the wrapper, set its working directory when a path is given, initialize
     * the native library, start the wrapper, then check the status.
     */
    private void initialize (String path) throws GrErrorException {
        if (grFingerNative == null) {
            try {
                // Loads the native wrapper through a dedicated class loader
                grfcl = new GrFingerNativeClassLoader (this);
                grfc = grfcl.loadClass("com.welvifen.grFinger.GrFingerNative");
                // The wrapper's constructor taking a GrFinger is found reflectively. Any failure
                // in lookup or construction becomes GR_ERROR_INITIALIZE_FAIL, and grFingerNative
                // stays null.
                Constructor constructor = grfc.getDeclaredConstructor(GrFinger.class);
                grFingerNative = (GrFingerNative) constructor.newInstance(this);
                livingDead = false;
            } catch (Exception e) {
                throw new GrErrorException (GrErrorException.GR_ERROR_INITIALIZE_FAIL);
            }

            // The directory is set before GrInitialize_native runs, and its own status is not
            // checked.
            if (path != null) {
                grFingerNative.GrSetCurrentDirectory_native(getCString(path));
            }

            int result = grFingerNative.GrInitialize_native();

            // start() runs before the result is checked. When the check throws, the thread is
            // finished and grFingerNative cleared, so a later GrFinger can start, and this
            // instance's finalize does nothing.
            grFingerNative.start();

            if (result < GR_OK) {
                grFingerNative.finish();
                grFingerNative = null;
                livingDead = true;
                throw new GrErrorException (result);
            }
        } else {
            // A wrapper already exists from another live instance, so this construction fails with
            // GR_ERROR_ERROR and leaves that wrapper untouched.
            throw new GrErrorException (GrErrorException.GR_ERROR_ERROR);
        }
    }

    /**
     * For same-package or subclass code that needs a working directory; passing null behaves like
     * the public constructor.
     */
    protected GrFinger (String path) throws GrErrorException {
        initialize(path);
    }

    /**
     * GrFinger object constructor.
     *
     * @throws GrErrorException
     */
    public GrFinger() throws GrErrorException {
        initialize(null);
    }

    /**
     * Stops capture, destroys GrFinger.
     */
    public void finalize() throws Throwable {
        // Cleared only once this instance has created the shared wrapper, and set again when its
        // start fails or at the end of a full run. So a second finalize call does nothing, and
        // neither does finalizing an instance that failed before it, which would otherwise finish
        // the live one.
        if (livingDead) {
            return;
        }
        if (grFingerNative != null) {
            try {
                // Capture is finalized first and any error is ignored, so a capture that was never
                // initialized does not stop the library shutdown.
                finalizeCapture();
            } catch (Exception e) {
                /* Ignore */
            }
            int result = grFingerNative.GrFinalize_native();
            if (result < GR_OK) {
                // A failed GrFinalize_native throws before finish, leaving grFingerNative set and
                // livingDead false.
                throw new GrErrorException (result);
            }
            grFingerNative.finish();
            // Polls every 10 ms until the wrapper reports it is no longer alive, so the static
            // fields are cleared only after it has stopped.
            while (grFingerNative.isAlive()) {
                Thread.sleep(10);
            }
            // Clearing the static fields lets a new GrFinger pass the null check in initialize.
            // The gc and runFinalization calls are only requests to the JVM.
            grFingerNative = null;
            grfcl = null;
            grfc = null;
            System.gc();
            System.runFinalization();
        }
        super.finalize();
        livingDead = true;
    }

    /**
     * Initializes capture.
     *
     * @param statusCallBack A callback that receives status events
     * @throws GrErrorException
     */
    public void initializeCapture(StatusCallBack statusCallBack) throws GrErrorException {
        // The status callback is registered before GrCapInitialize_native and stays registered if
        // that call fails.
        if (grFingerNative != null) {
            grFingerNative.setStatusCallBack(statusCallBack);
            int result = grFingerNative.GrCapInitialize_native();
            if (result < GR_OK) {
                throw new GrErrorException (result);
            }
        } else {
            throw new GrErrorException (GrErrorException.GR_ERROR_NOT_INITIALIZED);
        }
    }

    /**
     * Finalizes capture and removes the status callback.
     *
     * @throws GrErrorException
     */
    public void finalizeCapture() throws GrErrorException {
        // The status callback is removed only after the native finalize succeeds; on failure it
        // stays set.
        if (grFingerNative != null) {
            int result = grFingerNative.GrCapFinalize_native();
            if (result < GR_OK) {
                throw new GrErrorException (result);
            }
            grFingerNative.removeStatusCallBack();
        } else {
            throw new GrErrorException (GrErrorException.GR_ERROR_NOT_INITIALIZED);
        }
    }

    public void startCapture(String sensorID, FingerCallBack fingerCallBack, ImageCallBack imageCallback) throws GrErrorException {
        if (grFingerNative != null) {
            // Both callbacks are stored per sensor ID before capture starts, and stopCapture
            // removes them only after a successful native stop.
            grFingerNative.setFingerCallBack(sensorID, fingerCallBack);
            grFingerNative.setImageCallBack(sensorID, imageCallback);
            int result = grFingerNative.GrCapStartCapture_native(sensorID);
            if (result < GR_OK) {
                throw new GrErrorException (result);
            }
        } else {
            throw new GrErrorException (GrErrorException.GR_ERROR_NOT_INITIALIZED);
        }
    }

    public void stopCapture(String sensorID) throws GrErrorException {
        if (grFingerNative != null) {
            int result = grFingerNative.GrCapStopCapture_native(sensorID);
            if (result < GR_OK) {
                throw new GrErrorException (result);
            }
            grFingerNative.removeFingerCallBack(sensorID);
            grFingerNative.removeImageCallBack(sensorID);
        } else {
            throw new GrErrorException (GrErrorException.GR_ERROR_NOT_INITIALIZED);
        }
    }

    public void loadImageFromFile(String filename, int imageFormat) throws GrErrorException {
        if (grFingerNative != null) {
            // The filename goes through getCString, while imageFormat is passed unchanged, for
            // example FingerprintImage.GRCAP_IMAGE_FORMAT_BMP.
            int result = grFingerNative.GrCapLoadImageFromFile_native(getCString(filename), imageFormat);
            if (result < GR_OK) {
                throw new GrErrorException (result);
            }
        } else {
            throw new GrErrorException (GrErrorException.GR_ERROR_NOT_INITIALIZED);
        }
    }

    /**
     * Returns the fingerprint template and related image information.
     *
     * @param rawImage Fingerprint image helper
     * @param context  Operation context
     * @return <code>FingerprintTemplate</code> holding the biometric template data
     */
    public FingerprintTemplate extract(FingerprintImage rawImage, Context context) throws GrErrorException {
        if (grFingerNative != null) {
            // data is a 10000-byte output buffer, and size[0] holds that capacity going into the
            // call. The value of size[0] after the call becomes the template's size. A
            // non-negative return value is the image quality. FingerprintTemplate keeps the whole
            // buffer, so getData returns 10000 bytes whatever the size.
            byte[] data = new byte[GR_MAX_SIZE_TEMPLATE];
            int[] size = new int[1];
            int quality;

            size[0] = GR_MAX_SIZE_TEMPLATE;

            quality = grFingerNative.GrExtract_native(rawImage.getRawImage(),
                    rawImage.getWidth(),
                    rawImage.getHeight(),
                    rawImage.getResolution(),
                    data,
                    size,
                    context.getId());

            if (quality < GR_OK) {
                throw new GrErrorException (quality);
            }

            return new FingerprintTemplate(data, size[0],
                    quality);
        } else {
            throw new GrErrorException (GrErrorException.GR_ERROR_NOT_INITIALIZED);
        }
    }

    /**
     * Performs the matching at a one-to-one basis.
     *
     * @param template1  Template to be matched against the second one
     * @param template2  Template to be matched against the first one
     * @param context Operation context
     * @return <code>MatchingResult</code> holding the result score
     */
    public MatchingResult verify(FingerprintTemplate template1, FingerprintTemplate template2, Context context) throws GrErrorException {
        if (grFingerNative != null) {
            int[] score = new int[1];
            int result;

            // Only the data arrays reach the native call, not the templates' sizes. The
            // non-negative return code and the score written into score[0] together form the
            // MatchingResult.
            result = grFingerNative.GrVerify_native(template1.getData(),
                    template2.getData(), score, context.getId());

            if (result < GR_OK) {
                throw new GrErrorException (result);
            }

            return new MatchingResult(result, score[0]);
        } else {
            throw new GrErrorException (GrErrorException.GR_ERROR_NOT_INITIALIZED);
        }
    }

    /**
     * Prepares the given template for one-to-many matching.
     *
     * @param template1 Template to be searched
     * @param context   Operation context
     */
    public void identifyPrepare(FingerprintTemplate template1, Context context) throws GrErrorException {
        if (grFingerNative != null) {
            // Only the template data and the context ID reach the native call, and nothing is
            // returned on success.
            int result = grFingerNative.GrIdentifyPrepare_native(template1.getData(),
                    context.getId());

            if (result < GR_OK) {
                throw new GrErrorException (result);
            }
        } else {
            throw new GrErrorException (GrErrorException.GR_ERROR_NOT_INITIALIZED);
        }
    }

    /**
     * Performs the matching at a one-to-many basis.
     *
     * @param template1 Template to be matched
     * @param context   Operation context
     * @return <code>MatchingResult</code> holding the result and score
     */
    public MatchingResult identify(FingerprintTemplate template1, Context context) throws GrErrorException {
        if (grFingerNative != null) {
            int[] score = new int[1];
            // As in verify, the non-negative return code is kept together with score[0] in the
            // MatchingResult.
            int result = grFingerNative.GrIdentify_native(template1.getData(), score,
                    context.getId());

            if (result < GR_OK) {
                throw new GrErrorException (result);
            }

            return new MatchingResult(result, score[0]);
        } else {
            throw new GrErrorException (GrErrorException.GR_ERROR_NOT_INITIALIZED);
        }
    }

    /**
     * Sets identification parameters.
     *
     * @throws GrErrorException
     */
    public int setIdentifyParameters(MatchParameters mp, Context context) throws GrErrorException {
        if (grFingerNative != null) {
            // Threshold and rotation tolerance are passed without checking them against
            // GR_MIN_THRESHOLD to GR_MAX_THRESHOLD or GR_ROT_MIN to GR_ROT_MAX. The non-negative
            // native code is returned unchanged.
            int result = grFingerNative.GrSetIdentifyParameters_native(mp.getThreshold(), mp.getRotationTolerance(), context.getId());
            if (result < GR_OK) {
                throw new GrErrorException (result);
            }
            return result;
        } else {
            throw new GrErrorException (GrErrorException.GR_ERROR_NOT_INITIALIZED);
        }
    }

    public int setVerifyParameters(MatchParameters mp, Context context) throws GrErrorException {
        if (grFingerNative != null) {
            int result = grFingerNative.GrSetVerifyParameters_native(mp.getThreshold(), mp.getRotationTolerance(), context.getId());
            if (result < GR_OK) {
                throw new GrErrorException (result);
            }
            return result;
        } else {
            throw new GrErrorException (GrErrorException.GR_ERROR_NOT_INITIALIZED);
        }
    }

    public MatchParameters getIdentifyParameters(Context context) throws GrErrorException {
        if (grFingerNative != null) {
            int[] threshold = new int[1];
            int[] rotationTolerance = new int[1];
            // The native call writes both values into one-element arrays, which are then copied
            // into a new MatchParameters.
            int result = grFingerNative.GrGetIdentifyParameters_native(threshold, rotationTolerance, context.getId());
            if (result < GR_OK) {
                throw new GrErrorException (result);
            }
            return new MatchParameters(threshold[0], rotationTolerance[0]);
        } else {
            throw new GrErrorException (GrErrorException.GR_ERROR_NOT_INITIALIZED);
        }
    }

    public MatchParameters getVerifyParameters(Context context) throws GrErrorException {
        if (grFingerNative != null) {
            int[] threshold = new int[1];
            int[] rotationTolerance = new int[1];
            int result = grFingerNative.GrGetVerifyParameters_native(threshold, rotationTolerance, context.getId());
            if (result < GR_OK) {
                throw new GrErrorException (result);
            }
            return new MatchParameters(threshold[0], rotationTolerance[0]);
        } else {
            throw new GrErrorException (GrErrorException.GR_ERROR_NOT_INITIALIZED);
        }
    }

    /**
     * Returns a minutia draw
     *
     * @param template1 Template holding the biometric data
     * @param rawImage  Image holding the fingerprint image
     * @param context   Operation context
     * @return ImageProducer holding the biometric display
     */
    public ImageProducer getBiometricDisplay(FingerprintTemplate template1, FingerprintImage rawImage, Context context) throws GrErrorException {
        if (grFingerNative != null) {
            // One int per pixel, filled by the native call; for example, a 320 by 480 image needs
            // 153600 entries.
            int[] newImage = new int[rawImage.getHeight() * rawImage.getWidth()];

            int result = grFingerNative.GrBiometricDisplay_native
                    (template1.getData(), rawImage.getRawImage(),
                            rawImage.getWidth(), rawImage.getHeight(),
                            rawImage.getResolution(), newImage,
                            context.getId());

            if (result < GR_OK) {
                throw new GrErrorException (result);
            }

            // Creates image producer
            DirectColorModel dcm = new DirectColorModel(24, 0x00FF0000,
                    0x0000FF00, 0x000000FF);

            // Output pixels are read as 24-bit RGB with red in bits 16-23, and the scan stride
            // equals the width. This is the reverse byte order of the colours that
            // setBiometricDisplayColors sends.
            return new MemoryImageSource(rawImage.getWidth(),
                    rawImage.getHeight(), dcm, newImage, 0,
                    rawImage.getWidth());
        } else {
            throw new GrErrorException (GrErrorException.GR_ERROR_NOT_INITIALIZED);
        }
    }

    /**
     * Packs a colour with blue in bits 16-23, green in 8-15 and red in 0-7, so pure red (255,0,0)
     * gives 0x0000FF and pure blue gives 0xFF0000. A null colour maps to GR_IMAGE_NO_COLOR, whose
     * value 0x1FFFFFFF lies above every packed 24-bit colour.
     */
    private int getBGR(Color acolor) {
        return (acolor == null) ? GR_IMAGE_NO_COLOR : acolor.getBlue() << 0x10 |
                acolor.getGreen() << 8 |
                acolor.getRed();
    }

    public void setBiometricDisplayColors(Color minutiaColor, Color selectedMinutiaColor, Color newMinutiaColor, Color ridgeColor, Color bifurcationColor, Color endingColor) throws GrErrorException {
        if (grFingerNative != null) {
            // Each of the six colours may be null on its own, and each is converted with getBGR
            // and passed in parameter order.
            int result = grFingerNative.GrSetBiometricDisplayColors_native(getBGR(minutiaColor),
                    getBGR(selectedMinutiaColor), getBGR(newMinutiaColor),
                    getBGR(ridgeColor), getBGR(bifurcationColor), getBGR(endingColor));
            if (result < GR_OK) {
                throw new GrErrorException (result);
            }
        } else {
            throw new GrErrorException (GrErrorException.GR_ERROR_NOT_INITIALIZED);
        }
    }

    /**
     * Returns the version of GrFinger Algorithm components.
     *
     * @return The Algorithm version
     */
    public Version getVersion() throws GrErrorException {
        if (grFingerNative != null) {
            byte[] major = new byte[1];
            byte[] minor = new byte[1];
            // The native return value becomes the licence type, while major and minor come back in
            // one-element byte arrays.
            int licenseType = grFingerNative.GrGetGrFingerVersion_native(major, minor);
            return new Version(major[0], minor[0], licenseType);
        } else {
            throw new GrErrorException (GrErrorException.GR_ERROR_NOT_INITIALIZED);
        }
    }

    /**
     * Gives Context and FingerprintImage the shared wrapper; returns null when no wrapper is
     * initialized.
     */
    protected GrFingerNative getGrFingerNative() {
        return grFingerNative;
    }

    /**
     * Converts a String into a null-terminated byte array.
     */
    protected static byte[] getCString(String str) {
        // Uses the platform default charset and appends one zero byte, so "ab" becomes {97, 98,
        // 0}. A null string throws NullPointerException.
        byte[] bytes = str.getBytes();
        byte[] result = new byte[bytes.length + 1];
        System.arraycopy(bytes, 0, result, 0, bytes.length);
        result[bytes.length] = 0;
        return result;
    }

    /**
     * Static like grFingerNative, and cleared together with it in finalize.
     */
    private static GrFingerNativeClassLoader grfcl = null;

    private static Class grfc = null;

    /**
     * Same value as GrErrorException.GR_ERROR_NOT_INITIALIZED; the methods here throw using that
     * class's constant.
     */
    protected static final int GR_ERROR_NOT_INITIALIZED = -2;
    /**
     * The function executed without errors.
     */
    public static final int GR_OK = 0;

    public static final int GR_DEFAULT_USED = 3;
    public static final int GR_DEFAULT_RES = 500;

    public static final int GR_DEFAULT_DIM = 500;
    /**
     * Capacity of the buffer that extract allocates for each template.
     */
    public final static int GR_MAX_SIZE_TEMPLATE = 10000;

    /**
     * These image and resolution limits are not checked in this class; images are handed to the
     * native calls as they are.
     */
    public final static int GR_MAX_IMAGE_WIDTH = 1280;
    public final static int GR_MAX_IMAGE_HEIGHT = 1280;
    public final static int GR_MAX_RESOLUTION = 1000;
    public final static int GR_MIN_IMAGE_WIDTH = 50;
    public final static int GR_MIN_IMAGE_HEIGHT = 50;
    public final static int GR_MIN_RESOLUTION = 125;

    /**
     * These are also unchecked here, and MatchParameters values go to the native setters
     * unchanged.
     */
    public final static int GR_MAX_THRESHOLD = 200;
    public final static int GR_MIN_THRESHOLD = 10;

    public final static int GR_VERYLOW_FRR = 25;
    public final static int GR_LOW_FRR = 45;
    public final static int GR_LOW_FAR = 60;
    public final static int GR_VERYLOW_FAR = 80;

    public final static int GR_ROT_MIN = 0;
    public final static int GR_ROT_MAX = 180;

    /**
     * Sent by getBGR in place of a null colour; its value sits above the 24-bit range, so it
     * cannot equal a packed colour.
     */
    private final static int GR_IMAGE_NO_COLOR = 0x1FFFFFFF;

}
