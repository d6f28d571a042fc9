/*
 * Checks GrFinger's session life, capture through the reader and image handling against the native
 * library, whose only sensor is "File" and whose finger is a loaded BMP. Each test gets a fresh
 * GrFinger in start and ends it in finish, because a second session can't start while one is live.
 * Callbacks push what they receive onto events, and nextEvent waits on that queue, so tests read
 * finger down, image and finger up in the order they are delivered. Capture must be started before
 * loadImageFromFile yields anything.
 */
package com.welvifen.grFinger;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.image.PixelGrabber;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * GrFinger's start, capture from the reader, images and contexts, on the stand-in of the native
 * library.
 */
class GrFingerTest {
    @TempDir
    File folder;

    private GrFinger grFinger;
    /**
     * Filled by the callbacks and drained by the test thread; a blocking queue lets the test wait
     * for each event in turn.
     */
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();

    /**
     * A new session per test; finish must end it, or the next test's constructor would be refused.
     */
    @BeforeEach
    void start() throws GrErrorException {
        grFinger = new GrFinger();
    }

    @AfterEach
    void finish() throws Throwable {
        grFinger.finalize();
    }

    /**
     * Returns null after five seconds, so an event that never comes fails the following assertion
     * instead of hanging the test.
     */
    private Object nextEvent() throws InterruptedException {
        return events.poll(5, TimeUnit.SECONDS);
    }

    /** Starts capture on "File", the stand-in's sensor, with callbacks that queue what they get. */
    private void startCapture() throws GrErrorException {
        grFinger.startCapture("File", new FingerCallBack() {
            public void onFingerDown(String idSensor) {
                events.add("down " + idSensor);
            }

            public void onFingerUp(String idSensor) {
                events.add("up " + idSensor);
            }
        }, (idSensor, fingerprint) -> events.add(fingerprint));
    }

    @Test
    void startsAnswersAndStartsAgainButNotTwiceAtOnce() throws Throwable {
        // The fixture's session is live, so a second GrFinger at the same time fails with
        // GR_ERROR_ERROR.
        GrErrorException second = assertThrows(GrErrorException.class, GrFinger::new);
        assertEquals(GrErrorException.GR_ERROR_ERROR, second.getErrno());
        // Finalizing the second one leaves the live one working.
        System.gc();
        // Collecting and finalizing the refused object must not end the live session, which the
        // version call then shows.
        System.runFinalization();
        assertEquals(Version.GRFINGER_FREE, grFinger.getVersion().getLicenseType());

        // Once finalized, a new session starts normally.
        grFinger.finalize();
        grFinger = new GrFinger();
        assertEquals(Version.GRFINGER_FREE, grFinger.getVersion().getLicenseType());

        // A start that the native library refuses leaves no session behind.
        grFinger.finalize();
        String missing = new File(folder, "missing").getPath();
        // A path that doesn't exist is refused with GR_ERROR_INITIALIZE_FAIL, and a plain GrFinger
        // afterwards still starts.
        GrErrorException refused = assertThrows(GrErrorException.class, () -> new GrFinger(missing));
        assertEquals(GrErrorException.GR_ERROR_INITIALIZE_FAIL, refused.getErrno());
        grFinger = new GrFinger();
        assertEquals(Version.GRFINGER_FREE, grFinger.getVersion().getLicenseType());
    }

    @Test
    void captureBringsPlugFingerDownImageAndFingerUpInOrder() throws Exception {
        grFinger.initializeCapture(new StatusCallBack() {
            public void onPlug(String idSensor) {
                events.add("plug " + idSensor);
            }

            public void onUnplug(String idSensor) {
                events.add("unplug " + idSensor);
            }
        });
        // initializeCapture reports the one sensor, File, as plugged before anything else.
        assertEquals("plug File", nextEvent());

        startCapture();
        File bmp = Fingers.bmp(folder, 1, 0);
        // The resolution is read from the BMP header's pixels per meter: 39370 × 0.0254 rounds to
        // 1000.
        try (RandomAccessFile header = new RandomAccessFile(bmp, "rw")) {
            // 39370 pixels per meter, little-endian, is 1000 dpi.
            header.seek(38);
            header.writeInt(Integer.reverseBytes(39370));
        }
        grFinger.loadImageFromFile(bmp.getPath(), FingerprintImage.GRCAP_IMAGE_FORMAT_BMP);

        // A load while capturing brings finger down, the image and finger up, in that order.
        assertEquals("down File", nextEvent());
        FingerprintImage image = (FingerprintImage) nextEvent();
        assertEquals(Fingers.WIDTH, image.getWidth());
        assertEquals(Fingers.HEIGHT, image.getHeight());
        assertEquals(1000, image.getResolution());
        // The pixels come back byte for byte, so the BMP round trip keeps every gray value.
        assertArrayEquals(Fingers.pixels(1, 0), image.getRawImage());
        assertEquals("up File", nextEvent());
    }

    @Test
    void captureGoesOnWithoutStatusOrFingerCallBacks() throws Exception {
        // Null status and finger callbacks are allowed; the image callback alone is enough to get
        // the pixels.
        grFinger.initializeCapture(null);
        grFinger.startCapture("File", null, (idSensor, fingerprint) -> events.add(fingerprint));
        grFinger.loadImageFromFile(Fingers.bmp(folder, 4, 0).getPath(), FingerprintImage.GRCAP_IMAGE_FORMAT_BMP);
        assertArrayEquals(Fingers.pixels(4, 0), ((FingerprintImage) nextEvent()).getRawImage());
    }

    @Test
    void savedImageLoadsBackAndShowsAsGray() throws Exception {
        startCapture();
        grFinger.loadImageFromFile(Fingers.bmp(folder, 2, 0).getPath(), FingerprintImage.GRCAP_IMAGE_FORMAT_BMP);
        // The first and third events are finger down and up; only the image between them is kept.
        nextEvent();
        FingerprintImage image = (FingerprintImage) nextEvent();
        nextEvent();

        String saved = new File(folder, "saved.bmp").getPath();
        image.saveToFile(saved, FingerprintImage.GRCAP_IMAGE_FORMAT_BMP);
        grFinger.loadImageFromFile(saved, FingerprintImage.GRCAP_IMAGE_FORMAT_BMP);
        nextEvent();
        FingerprintImage loaded = (FingerprintImage) nextEvent();
        assertArrayEquals(image.getRawImage(), loaded.getRawImage());
        // The saved BMP carries no pixels per meter, so loading falls back to GR_DEFAULT_RES.
        assertEquals(GrFinger.GR_DEFAULT_RES, loaded.getResolution());

        int[] rgb = new int[Fingers.WIDTH * Fingers.HEIGHT];
        // Scan width WIDTH makes rgb row-major like the raw image, so rgb[i] matches raw pixel i.
        new PixelGrabber(loaded.newImageProducer(), 0, 0, Fingers.WIDTH, Fingers.HEIGHT, rgb, 0, Fingers.WIDTH)
                .grabPixels();
        // Index 1234 is any pixel; its gray byte must appear in red, green and blue, with alpha
        // masked off.
        int gray = loaded.getRawImage()[1234] & 0xFF;
        assertEquals(gray << 16 | gray << 8 | gray, rgb[1234] & 0xFFFFFF);
    }

    @Test
    void contextKeepsItsParametersUntilDestroyed() throws Throwable {
        // A new context starts with the default parameters and changes apart from DEFAULT_CONTEXT.
        Context context = new Context(grFinger);
        assertEquals(GrFinger.GR_OK, grFinger.setVerifyParameters(new MatchParameters(80, 30), context));
        assertEquals(GrFinger.GR_OK, grFinger.setIdentifyParameters(new MatchParameters(25, 90), context));
        assertEquals(80, grFinger.getVerifyParameters(context).getThreshold());
        assertEquals(30, grFinger.getVerifyParameters(context).getRotationTolerance());
        assertEquals(25, grFinger.getIdentifyParameters(context).getThreshold());
        assertEquals(90, grFinger.getIdentifyParameters(context).getRotationTolerance());
        // The new context's settings don't reach DEFAULT_CONTEXT, whose threshold stays
        // GR_LOW_FRR.
        assertEquals(GrFinger.GR_LOW_FRR, grFinger.getVerifyParameters(Context.DEFAULT_CONTEXT).getThreshold());

        // A threshold of 500 is refused: GR_LOW_FRR is stored in its place and GR_DEFAULT_USED is
        // answered instead of GR_OK.
        assertEquals(GrFinger.GR_DEFAULT_USED, grFinger.setVerifyParameters(new MatchParameters(500, 30), context));
        assertEquals(GrFinger.GR_LOW_FRR, grFinger.getVerifyParameters(context).getThreshold());

        // After the context is destroyed, using it fails with GR_ERROR_INVALID_CONTEXT rather than
        // falling back to defaults.
        context.finalize();
        GrErrorException destroyed = assertThrows(GrErrorException.class, () -> grFinger.getVerifyParameters(context));
        assertEquals(GrErrorException.GR_ERROR_INVALID_CONTEXT, destroyed.getErrno());
    }

    @Test
    void loadFailsWithoutCaptureOrFileOrAfterStop() throws Exception {
        String bmp = Fingers.bmp(folder, 3, 0).getPath();
        // The file is valid, but no capture has been started yet.
        GrErrorException notCapturing = assertThrows(GrErrorException.class,
                () -> grFinger.loadImageFromFile(bmp, FingerprintImage.GRCAP_IMAGE_FORMAT_BMP));
        assertEquals(GrErrorException.GR_ERROR_SENSOR_NOT_CAPTURING, notCapturing.getErrno());

        startCapture();
        // While capturing, a path to no file gives GR_ERROR_INVALID_FILENAME.
        GrErrorException missing = assertThrows(GrErrorException.class,
                () -> grFinger.loadImageFromFile(bmp + ".missing", FingerprintImage.GRCAP_IMAGE_FORMAT_BMP));
        assertEquals(GrErrorException.GR_ERROR_INVALID_FILENAME, missing.getErrno());

        // Stopping capture brings back the not-capturing error for the same valid file.
        grFinger.stopCapture("File");
        GrErrorException stopped = assertThrows(GrErrorException.class,
                () -> grFinger.loadImageFromFile(bmp, FingerprintImage.GRCAP_IMAGE_FORMAT_BMP));
        assertEquals(GrErrorException.GR_ERROR_SENSOR_NOT_CAPTURING, stopped.getErrno());
    }
}
