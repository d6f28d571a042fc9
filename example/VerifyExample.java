/*
 * Takes the BMP files named on the command line through the fingerprint reader, extracts a
 * template from each and verifies the first template against every other one, printing qualities
 * and scores. The reader's callbacks hand their results to main through two blocking queues: the
 * plug callback feeds the sensor id that capture starts on, and the image callback feeds the
 * images that extraction takes in argument order. Capture must be initialized before a sensor can
 * be taken, and started before files are loaded.
 */
import com.welvifen.grFinger.Context;
import com.welvifen.grFinger.FingerCallBack;
import com.welvifen.grFinger.FingerprintImage;
import com.welvifen.grFinger.FingerprintTemplate;
import com.welvifen.grFinger.GrFinger;
import com.welvifen.grFinger.MatchingResult;
import com.welvifen.grFinger.StatusCallBack;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The library's example: captures two or more fingerprint BMP files through the reader's
 * callbacks and verifies the first against each of the others.
 */
public class VerifyExample {

    /**
     * Runs the example.
     *
     * @param args the BMP files, the first to be verified against the others
     */
    public static void main(String[] args) throws Throwable {
        // Two files at least are needed, one to verify and one to verify it against; exit status 2
        // marks the misuse.
        if (args.length < 2) {
            System.err.println("Usage: VerifyExample first.bmp other.bmp...");
            System.exit(2);
        }
        BlockingQueue<String> sensors = new LinkedBlockingQueue<>();
        BlockingQueue<FingerprintImage> images = new LinkedBlockingQueue<>();
        GrFinger grFinger = new GrFinger();
        grFinger.initializeCapture(new StatusCallBack() {
            public void onPlug(String idSensor) {
                sensors.add(idSensor);
            }

            public void onUnplug(String idSensor) {
            }
        });
        // Blocks until a reader is plugged; if onPlug is never called this never returns.
        String sensor = sensors.take();
        grFinger.startCapture(sensor, new FingerCallBack() {
            public void onFingerDown(String idSensor) {
            }

            public void onFingerUp(String idSensor) {
            }
        }, (idSensor, fingerprint) -> images.add(fingerprint));

        FingerprintTemplate[] templates = new FingerprintTemplate[args.length];
        for (int i = 0; i < args.length; i++) {
            grFinger.loadImageFromFile(args[i], FingerprintImage.GRCAP_IMAGE_FORMAT_BMP);
            // images.take() waits for the image that the load above brought through the callback,
            // pairing it with args[i].
            templates[i] = grFinger.extract(images.take(), Context.DEFAULT_CONTEXT);
            System.out.println(args[i] + ": quality " + templates[i].getImageQuality());
        }
        // Starts at 1 because templates[0] is the one verified against all others.
        for (int i = 1; i < args.length; i++) {
            MatchingResult result = grFinger.verify(templates[0], templates[i], Context.DEFAULT_CONTEXT);
            System.out.println(args[0] + " against " + args[i] + ": score " + result.getScore()
                    + (result.doesMatched() ? ", match" : ", no match"));
        }
        // Capture is stopped before the session is finalized.
        grFinger.stopCapture(sensor);
        grFinger.finalize();
    }
}
