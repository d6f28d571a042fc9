import static com.welvifen.grFinger.FingerprintTemplate.GR_BAD_QUALITY;
import static com.welvifen.grFinger.FingerprintTemplate.GR_HIGH_QUALITY;
import static com.welvifen.grFinger.FingerprintTemplate.GR_MEDIUM_QUALITY;
import static com.welvifen.grFinger.GrFinger.*;
import static com.welvifen.grFinger.Version.GRFINGER_FREE;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.cbor.CBORFactory;
import com.machinezoo.sourceafis.FingerprintImage;
import com.machinezoo.sourceafis.FingerprintImageOptions;
import com.machinezoo.sourceafis.FingerprintMatcher;
import com.machinezoo.sourceafis.FingerprintTemplate;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * Stand-in for the fingerprint SDK's native library GrFingerJava and its fingerprint reader, which
 * can't be had. GrFingerJava.c hands each native method of GrFingerNative on to the static method
 * of the same name here.
 * <p>
 * The reader has one sensor, "File", whose finger is a BMP file: loading one while the sensor
 * captures brings finger down, the image and finger up. Extraction, matching and the biometric
 * display are SourceAFIS's work. The image quality of an extraction comes from the number of
 * minutiae found: none is an extraction error, 1 to 9 is bad, 10 to 24 medium and 25 or more
 * high. SourceAFIS has no rotation setting, so the rotation tolerance kept with the match
 * parameters goes unused in matching. Bytes that are no template get GR_ERROR_FAIL.
 */
public class GrFingerJava {
    private static final int GR_ERROR_INITIALIZE_FAIL = -1;
    private static final int GR_ERROR_NULL_ARGUMENT = -5;
    private static final int GR_ERROR_FAIL = -6;
    private static final int GR_ERROR_WRONG_USE = -107;
    private static final int GR_ERROR_EXTRACT = -108;
    private static final int GR_ERROR_SIZE_OFF_RANGE = -109;
    private static final int GR_ERROR_RES_OFF_RANGE = -110;
    private static final int GR_ERROR_INVALID_CONTEXT = -112;
    private static final int GR_ERROR_NOT_ENOUGH_SPACE = -114;
    private static final int GR_ERROR_INVALID_ID_SENSOR = -204;
    private static final int GR_ERROR_SENSOR_NOT_CAPTURING = -205;
    private static final int GR_ERROR_INVALID_FILENAME = -207;
    private static final int GR_ERROR_INVALID_FILETYPE = -208;

    /** The codes that GrFingerNative's callbacks take. */
    private static final int GR_PLUG = 21;
    private static final int GR_FINGER_DOWN = 11;
    private static final int GR_FINGER_UP = 10;
    /** 1 is MatchingResult's GR_MATCH, 0 its GR_NOT_MATCH. */
    private static final int GR_MATCH = 1;
    private static final int GR_NOT_MATCH = 0;
    private static final int GR_IMAGE_NO_COLOR = 0x1FFFFFFF;
    private static final int MINUTIA = 0;
    private static final int BIFURCATION = 4;
    private static final int ENDING = 5;
    private static final int VERIFY = 0;
    private static final int IDENTIFY = 1;

    /** The one sensor of the reader. */
    private static final String SENSOR = "File";
    private static final String STATUS = "callbackStatus";
    private static final String FINGER = "callbackFinger";
    private static final String IMAGE = "callbackImage";
    private static final ObjectMapper CBOR = new ObjectMapper(new CBORFactory());

    /**
     * The match parameters of a context, {threshold, rotation tolerance} for verify and for
     * identify, and the matcher that identify prepared.
     */
    private static class Context {
        final int[][] parameters = {{GR_LOW_FRR, GR_ROT_MAX}, {GR_LOW_FRR, GR_ROT_MAX}};
        volatile FingerprintMatcher prepared;
    }

    private static final Map<Integer, Context> contexts = new HashMap<>();
    private static int nextContext = 1;
    /** Each event is the name of GrFingerNative's callback followed by its arguments. */
    private static final Deque<Object[]> events = new ArrayDeque<>();
    private static boolean capturing;
    private static volatile File directory;
    private static volatile int[] colors;
    private static final List<File> filesToKill = new ArrayList<>();

    /**
     * Starts the stand-in: only the default context, no capture, no events, no display colours. It
     * fails, and forgets the current directory, when that directory is no folder.
     */
    public static synchronized int GrInitialize() {
        if (directory != null && !directory.isDirectory()) {
            directory = null;
            return GR_ERROR_INITIALIZE_FAIL;
        }
        contexts.clear();
        contexts.put(0, new Context());
        events.clear();
        capturing = false;
        GrSetBiometricDisplayColors(GR_IMAGE_NO_COLOR, GR_IMAGE_NO_COLOR, GR_IMAGE_NO_COLOR,
                GR_IMAGE_NO_COLOR, GR_IMAGE_NO_COLOR, GR_IMAGE_NO_COLOR);
        return GR_OK;
    }

    /** Resets the stand-in, its current directory too. */
    public static synchronized int GrFinalize() {
        directory = null;
        GrInitialize();
        return GR_OK;
    }

    /** Sets the folder against which relative file names resolve. */
    public static synchronized int GrSetCurrentDirectory(byte[] name) {
        if (name == null) {
            return GR_ERROR_NULL_ARGUMENT;
        }
        directory = file(name);
        return GR_OK;
    }

    /** Writes the stand-in's version, 1.0, and returns its licence type. */
    public static int GrGetGrFingerVersion(byte[] major, byte[] minor) {
        if (major == null || minor == null) {
            return GR_ERROR_NULL_ARGUMENT;
        }
        major[0] = 1;
        minor[0] = 0;
        return GRFINGER_FREE;
    }

    /** Creates a context with the default match parameters. */
    public static synchronized int GrCreateContext(int[] id) {
        if (id == null) {
            return GR_ERROR_NULL_ARGUMENT;
        }
        // Ids are never handed out twice, so a context left from an earlier GrInitialize can't
        // destroy a new one.
        id[0] = nextContext++;
        contexts.put(id[0], new Context());
        return GR_OK;
    }

    /** Forgets a context; the default context stays. */
    public static synchronized int GrDestroyContext(int id) {
        return id != 0 && contexts.remove(id) != null ? GR_OK : GR_ERROR_INVALID_CONTEXT;
    }

    /** Sets a context's verify threshold and rotation tolerance. */
    public static int GrSetVerifyParameters(int threshold, int rotation, int context) {
        return setParameters(threshold, rotation, context, VERIFY);
    }

    /** Sets a context's identify threshold and rotation tolerance. */
    public static int GrSetIdentifyParameters(int threshold, int rotation, int context) {
        return setParameters(threshold, rotation, context, IDENTIFY);
    }

    /** Reads a context's verify threshold and rotation tolerance. */
    public static int GrGetVerifyParameters(int[] threshold, int[] rotation, int context) {
        return getParameters(threshold, rotation, context, VERIFY);
    }

    /** Reads a context's identify threshold and rotation tolerance. */
    public static int GrGetIdentifyParameters(int[] threshold, int[] rotation, int context) {
        return getParameters(threshold, rotation, context, IDENTIFY);
    }

    /** A value out of range is replaced by its default, and GR_DEFAULT_USED is returned. */
    private static synchronized int setParameters(int threshold, int rotation, int id, int kind) {
        Context context = contexts.get(id);
        if (context == null) {
            return GR_ERROR_INVALID_CONTEXT;
        }
        boolean thresholdInRange = threshold >= GR_MIN_THRESHOLD && threshold <= GR_MAX_THRESHOLD;
        boolean rotationInRange = rotation >= GR_ROT_MIN && rotation <= GR_ROT_MAX;
        context.parameters[kind][0] = thresholdInRange ? threshold : GR_LOW_FRR;
        context.parameters[kind][1] = rotationInRange ? rotation : GR_ROT_MAX;
        return thresholdInRange && rotationInRange ? GR_OK : GR_DEFAULT_USED;
    }

    private static synchronized int getParameters(int[] threshold, int[] rotation, int id, int kind) {
        if (threshold == null || rotation == null) {
            return GR_ERROR_NULL_ARGUMENT;
        }
        Context context = contexts.get(id);
        if (context == null) {
            return GR_ERROR_INVALID_CONTEXT;
        }
        threshold[0] = context.parameters[kind][0];
        rotation[0] = context.parameters[kind][1];
        return GR_OK;
    }

    private static synchronized Context context(int id) {
        return contexts.get(id);
    }

    /** Queues the plug event of the sensor. */
    public static synchronized int GrCapInitialize() {
        events.add(new Object[] {STATUS, SENSOR, GR_PLUG});
        return GR_OK;
    }

    /** Stops all capture and drops all queued events. */
    public static synchronized int GrCapFinalize() {
        capturing = false;
        events.clear();
        return GR_OK;
    }

    /** Starts capture on the sensor. */
    public static synchronized int GrCapStartCapture(String id) {
        if (!SENSOR.equals(id)) {
            return GR_ERROR_INVALID_ID_SENSOR;
        }
        capturing = true;
        return GR_OK;
    }

    /** Stops capture on the sensor and drops its queued finger and image events. */
    public static synchronized int GrCapStopCapture(String id) {
        if (!SENSOR.equals(id)) {
            return GR_ERROR_INVALID_ID_SENSOR;
        }
        capturing = false;
        events.removeIf(event -> event[0] != STATUS);
        return GR_OK;
    }

    /**
     * Reads a BMP as 8-bit gray and, while the sensor captures, queues finger down, the image with
     * its resolution from the BMP header (GR_DEFAULT_RES where it has none) and finger up.
     */
    public static synchronized int GrCapLoadImageFromFile(byte[] name, int format) {
        if (name == null) {
            return GR_ERROR_NULL_ARGUMENT;
        }
        if (format != com.welvifen.grFinger.FingerprintImage.GRCAP_IMAGE_FORMAT_BMP) {
            return GR_ERROR_INVALID_FILETYPE;
        }
        byte[] bmp;
        BufferedImage image;
        try {
            bmp = Files.readAllBytes(file(name).toPath());
            image = ImageIO.read(new ByteArrayInputStream(bmp));
        } catch (IOException e) {
            return GR_ERROR_INVALID_FILENAME;
        }
        if (image == null || bmp[0] != 'B' || bmp[1] != 'M') {
            return GR_ERROR_INVALID_FILENAME;
        }
        if (!capturing) {
            return GR_ERROR_SENSOR_NOT_CAPTURING;
        }
        int width = image.getWidth();
        int height = image.getHeight();
        byte[] gray = new byte[width * height];
        // getRGB would put a gamma on the gray that ImageIO reads for an 8-bit gray BMP.
        if (image.getType() == BufferedImage.TYPE_BYTE_GRAY) {
            image.getRaster().getDataElements(0, 0, width, height, gray);
        } else {
            for (int i = 0; i < gray.length; i++) {
                int rgb = image.getRGB(i % width, i / width);
                gray[i] = (byte) (((rgb >> 16 & 0xFF) + (rgb >> 8 & 0xFF) + (rgb & 0xFF)) / 3);
            }
        }
        // The header of BITMAPINFOHEADER and later (40 bytes or more) holds pixels per meter.
        ByteBuffer header = ByteBuffer.wrap(bmp).order(ByteOrder.LITTLE_ENDIAN);
        int pixelsPerMeter = header.getInt(14) >= 40 ? header.getInt(38) : 0;
        int resolution = pixelsPerMeter > 0 ? Math.round(pixelsPerMeter * 0.0254f) : GR_DEFAULT_RES;
        events.add(new Object[] {FINGER, SENSOR, GR_FINGER_DOWN});
        events.add(new Object[] {IMAGE, SENSOR, width, height, gray, resolution});
        events.add(new Object[] {FINGER, SENSOR, GR_FINGER_UP});
        return GR_OK;
    }

    /**
     * Delivers the queued events in order through GrFingerNative's callbacks, holding no lock
     * while it calls back.
     *
     * @return the number of events delivered
     */
    public static int getCallBacks(Object grFingerNative) throws ReflectiveOperationException {
        int delivered = 0;
        for (Object[] event = nextEvent(); event != null; event = nextEvent()) {
            for (Method callback : grFingerNative.getClass().getDeclaredMethods()) {
                if (callback.getName().equals(event[0])) {
                    callback.setAccessible(true);
                    callback.invoke(grFingerNative, Arrays.copyOfRange(event, 1, event.length));
                    delivered++;
                }
            }
        }
        return delivered;
    }

    private static synchronized Object[] nextEvent() {
        return events.poll();
    }

    /** Writes an 8-bit gray BMP. */
    public static int GrCapSaveRawImageToFile(byte[] raw, int width, int height, byte[] name, int format) {
        if (raw == null || name == null) {
            return GR_ERROR_NULL_ARGUMENT;
        }
        if (format != com.welvifen.grFinger.FingerprintImage.GRCAP_IMAGE_FORMAT_BMP) {
            return GR_ERROR_INVALID_FILETYPE;
        }
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
        image.getRaster().setDataElements(0, 0, width, height, raw);
        try {
            return ImageIO.write(image, "bmp", file(name)) ? GR_OK : GR_ERROR_INVALID_FILENAME;
        } catch (IOException e) {
            return GR_ERROR_INVALID_FILENAME;
        }
    }

    /** Fills handle with the gray pixels as 0xRRGGBB, row by row. */
    public static int GrCapRawImageToHandle(byte[] raw, int width, int height, int[] handle) {
        if (raw == null || handle == null) {
            return GR_ERROR_NULL_ARGUMENT;
        }
        for (int i = 0; i < width * height; i++) {
            int gray = raw[i] & 0xFF;
            handle[i] = gray << 16 | gray << 8 | gray;
        }
        return GR_OK;
    }

    /** Names a file to be deleted when the JVM exits. */
    public static synchronized int GrSetFileToKill(byte[] name) {
        if (name == null) {
            return GR_ERROR_NULL_ARGUMENT;
        }
        filesToKill.add(file(name));
        return GR_OK;
    }

    /** Has the named files deleted when the JVM exits. */
    public static synchronized int GrDoKillFilesOnExit() {
        filesToKill.forEach(File::deleteOnExit);
        filesToKill.clear();
        return GR_OK;
    }

    /**
     * Extracts a SourceAFIS template into template, its length into size[0], and returns the
     * image quality.
     */
    public static int GrExtract(byte[] raw, int width, int height, int resolution, byte[] template,
            int[] size, int context) {
        if (raw == null || template == null || size == null) {
            return GR_ERROR_NULL_ARGUMENT;
        }
        if (context(context) == null) {
            return GR_ERROR_INVALID_CONTEXT;
        }
        if (width < GR_MIN_IMAGE_WIDTH || width > GR_MAX_IMAGE_WIDTH
                || height < GR_MIN_IMAGE_HEIGHT || height > GR_MAX_IMAGE_HEIGHT) {
            return GR_ERROR_SIZE_OFF_RANGE;
        }
        if (resolution < GR_MIN_RESOLUTION || resolution > GR_MAX_RESOLUTION) {
            return GR_ERROR_RES_OFF_RANGE;
        }
        byte[] extracted = new FingerprintTemplate(new FingerprintImage(width, height, raw,
                new FingerprintImageOptions().dpi(resolution))).toByteArray();
        int minutiae = minutiae(extracted).get("types").asText().length();
        if (minutiae == 0) {
            return GR_ERROR_EXTRACT;
        }
        if (extracted.length > size[0] || extracted.length > template.length) {
            return GR_ERROR_NOT_ENOUGH_SPACE;
        }
        System.arraycopy(extracted, 0, template, 0, extracted.length);
        size[0] = extracted.length;
        return minutiae < 10 ? GR_BAD_QUALITY : minutiae < 25 ? GR_MEDIUM_QUALITY : GR_HIGH_QUALITY;
    }

    /** Matches two templates against the context's verify threshold. */
    public static int GrVerify(byte[] probe, byte[] candidate, int[] score, int id) {
        if (probe == null || candidate == null || score == null) {
            return GR_ERROR_NULL_ARGUMENT;
        }
        Context context = context(id);
        if (context == null) {
            return GR_ERROR_INVALID_CONTEXT;
        }
        FingerprintTemplate probeTemplate = template(probe);
        if (probeTemplate == null) {
            return GR_ERROR_FAIL;
        }
        return match(new FingerprintMatcher(probeTemplate), candidate, score, context.parameters[VERIFY][0]);
    }

    /** Keeps a matcher for the template in the context. */
    public static int GrIdentifyPrepare(byte[] probe, int id) {
        if (probe == null) {
            return GR_ERROR_NULL_ARGUMENT;
        }
        Context context = context(id);
        if (context == null) {
            return GR_ERROR_INVALID_CONTEXT;
        }
        FingerprintTemplate probeTemplate = template(probe);
        if (probeTemplate == null) {
            return GR_ERROR_FAIL;
        }
        context.prepared = new FingerprintMatcher(probeTemplate);
        return GR_OK;
    }

    /** Matches the candidate with the prepared template against the context's identify threshold. */
    public static int GrIdentify(byte[] candidate, int[] score, int id) {
        if (candidate == null || score == null) {
            return GR_ERROR_NULL_ARGUMENT;
        }
        Context context = context(id);
        if (context == null) {
            return GR_ERROR_INVALID_CONTEXT;
        }
        if (context.prepared == null) {
            return GR_ERROR_WRONG_USE;
        }
        return match(context.prepared, candidate, score, context.parameters[IDENTIFY][0]);
    }

    /** Puts the rounded similarity into score[0] and tells whether it reaches threshold. */
    private static int match(FingerprintMatcher matcher, byte[] candidate, int[] score, int threshold) {
        FingerprintTemplate candidateTemplate = template(candidate);
        if (candidateTemplate == null) {
            return GR_ERROR_FAIL;
        }
        score[0] = (int) Math.round(matcher.match(candidateTemplate));
        return score[0] >= threshold ? GR_MATCH : GR_NOT_MATCH;
    }

    /** Each colour is 0x00BBGGRR, or GR_IMAGE_NO_COLOR for none. */
    public static int GrSetBiometricDisplayColors(int minutia, int selected, int added, int ridge,
            int bifurcation, int ending) {
        colors = new int[] {minutia, selected, added, ridge, bifurcation, ending};
        return GR_OK;
    }

    /**
     * Fills display with the image as gray 0xRRGGBB and draws each minutia of the template as a
     * 5 x 5 mark in the colour of its type.
     */
    public static int GrBiometricDisplay(byte[] template, byte[] raw, int width, int height,
            int resolution, int[] display, int id) {
        if (template == null || raw == null || display == null) {
            return GR_ERROR_NULL_ARGUMENT;
        }
        if (context(id) == null) {
            return GR_ERROR_INVALID_CONTEXT;
        }
        JsonNode minutiae = minutiae(template);
        if (minutiae == null) {
            return GR_ERROR_FAIL;
        }
        GrCapRawImageToHandle(raw, width, height, display);
        String types = minutiae.get("types").asText();
        int[] colors = GrFingerJava.colors;
        for (int i = 0; i < types.length(); i++) {
            int bgr = colors[types.charAt(i) == 'E' ? ENDING : types.charAt(i) == 'B' ? BIFURCATION : MINUTIA];
            if (bgr == GR_IMAGE_NO_COLOR) {
                continue;
            }
            int rgb = (bgr & 0xFF) << 16 | (bgr & 0xFF00) | (bgr >> 16 & 0xFF);
            // SourceAFIS keeps positions at 500 dpi.
            int x = Math.round(minutiae.get("positionsX").get(i).asInt() * resolution / 500f);
            int y = Math.round(minutiae.get("positionsY").get(i).asInt() * resolution / 500f);
            for (int markY = Math.max(y - 2, 0); markY <= Math.min(y + 2, height - 1); markY++) {
                for (int markX = Math.max(x - 2, 0); markX <= Math.min(x + 2, width - 1); markX++) {
                    display[markY * width + markX] = rgb;
                }
            }
        }
        return GR_OK;
    }

    /** Reads one template from the start of data, ignoring what follows; null if there is none. */
    private static FingerprintTemplate template(byte[] data) {
        try {
            return new FingerprintTemplate(data);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The CBOR of a template, with positionsX, positionsY and types; null if it is none. */
    private static JsonNode minutiae(byte[] data) {
        try {
            JsonNode template = CBOR.readTree(data);
            return template != null && template.has("types") ? template : null;
        } catch (IOException e) {
            return null;
        }
    }

    /** A null-terminated file name, relative to the current directory unless it is absolute. */
    private static File file(byte[] name) {
        int length = 0;
        while (length < name.length && name[length] != 0) {
            length++;
        }
        File file = new File(new String(name, 0, length));
        return file.isAbsolute() || directory == null ? file : new File(directory, file.getPath());
    }
}
