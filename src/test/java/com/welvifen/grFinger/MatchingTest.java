/*
 * Exercises extraction, one-to-one verification, one-to-many identification and the biometric
 * display on synthetic fingers from Fingers. A finger is known by its seed: the same seed moved by
 * 10 pixels must match, another seed must not. Each test opens its own GrFinger and ends it
 * afterwards. Templates come from the default context, unless a test creates its own Context to
 * raise a threshold or prepare identification.
 */
package com.welvifen.grFinger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.cbor.CBORFactory;
import java.awt.Color;
import java.awt.image.PixelGrabber;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Extraction, verification, identification and the biometric display, on the stand-in of the
 * native library.
 */
class MatchingTest {
    private GrFinger grFinger;

    @BeforeEach
    void start() throws GrErrorException {
        grFinger = new GrFinger();
    }

    @AfterEach
    void finish() throws Throwable {
        grFinger.finalize();
    }

    /**
     * Builds the image straight from the pixels at the default resolution, with no reader or
     * callbacks.
     */
    private FingerprintImage image(long seed, int shift) {
        return new FingerprintImage(grFinger, Fingers.pixels(seed, shift), Fingers.WIDTH, Fingers.HEIGHT,
                GrFinger.GR_DEFAULT_RES);
    }

    private FingerprintTemplate extract(long seed, int shift) throws GrErrorException {
        return grFinger.extract(image(seed, shift), Context.DEFAULT_CONTEXT);
    }

    @Test
    void extractGivesQualityAndSizeButFailsOnBlank() throws GrErrorException {
        FingerprintTemplate template = extract(1, 0);
        // Seed 1 gives medium quality and a size inside GR_MAX_SIZE_TEMPLATE.
        assertEquals(FingerprintTemplate.GR_MEDIUM_QUALITY, template.getImageQuality());
        assertTrue(template.getSize() > 0 && template.getSize() < GrFinger.GR_MAX_SIZE_TEMPLATE);

        // A blank image has no ridges, so no minutiae are found and extraction fails with
        // GR_ERROR_EXTRACT.
        FingerprintImage blank = new FingerprintImage(grFinger, new byte[Fingers.WIDTH * Fingers.HEIGHT],
                Fingers.WIDTH, Fingers.HEIGHT, GrFinger.GR_DEFAULT_RES);
        GrErrorException error = assertThrows(GrErrorException.class,
                () -> grFinger.extract(blank, Context.DEFAULT_CONTEXT));
        assertEquals(GrErrorException.GR_ERROR_EXTRACT, error.getErrno());
    }

    @Test
    void verifyMatchesTheSameFingerUpToTheThreshold() throws GrErrorException {
        FingerprintTemplate finger = extract(1, 0);
        // The same finger moved 10 pixels right, so verification must allow for a shift.
        FingerprintTemplate shifted = extract(1, 10);
        MatchingResult same = grFinger.verify(finger, shifted, Context.DEFAULT_CONTEXT);
        assertTrue(same.doesMatched());
        assertTrue(same.getScore() > GrFinger.GR_LOW_FAR);
        assertFalse(grFinger.verify(finger, extract(2, 0), Context.DEFAULT_CONTEXT).doesMatched());

        // A template rebuilt from its data and size, as one stored and read back would be, still
        // matches.
        FingerprintTemplate stored = new FingerprintTemplate(shifted.getData(), shifted.getSize());
        assertTrue(grFinger.verify(finger, stored, Context.DEFAULT_CONTEXT).doesMatched());

        Context strict = new Context(grFinger);
        // A fresh context whose threshold is one above the score just seen turns the same pair
        // into no match, showing that the threshold decides the result.
        grFinger.setVerifyParameters(new MatchParameters(same.getScore() + 1, GrFinger.GR_ROT_MAX), strict);
        assertFalse(grFinger.verify(finger, shifted, strict).doesMatched());
    }

    @Test
    void identifyMatchesOnlyThePreparedFinger() throws GrErrorException {
        Context context = new Context(grFinger);
        // identify on a context without identifyPrepare fails with GR_ERROR_WRONG_USE.
        GrErrorException unprepared = assertThrows(GrErrorException.class,
                () -> grFinger.identify(extract(1, 0), context));
        assertEquals(GrErrorException.GR_ERROR_WRONG_USE, unprepared.getErrno());

        // The prepared template stays in the context, and each later identify matches its
        // candidate against it.
        grFinger.identifyPrepare(extract(1, 0), context);
        assertTrue(grFinger.identify(extract(1, 10), context).doesMatched());
        assertFalse(grFinger.identify(extract(2, 0), context).doesMatched());
        assertFalse(grFinger.identify(extract(3, 0), context).doesMatched());
    }

    @Test
    void biometricDisplayMarksEndingsInTheirColour() throws Exception {
        FingerprintImage image = image(1, 0);
        FingerprintTemplate template = grFinger.extract(image, Context.DEFAULT_CONTEXT);
        // Endings get orange, 0xFF8000 in RGB; the other five colours are passed as null.
        grFinger.setBiometricDisplayColors(null, null, null, null, null, new Color(255, 128, 0));

        int[] rgb = new int[Fingers.WIDTH * Fingers.HEIGHT];
        new PixelGrabber(grFinger.getBiometricDisplay(template, image, Context.DEFAULT_CONTEXT), 0, 0,
                Fingers.WIDTH, Fingers.HEIGHT, rgb, 0, Fingers.WIDTH).grabPixels();
        // The template is SourceAFIS's CBOR, its positions at 500 dpi like the image.
        JsonNode minutiae = new ObjectMapper(new CBORFactory()).readTree(template.getData());
        // types has one letter per minutia, E for an ending, and at least one ending is needed for
        // the check to mean anything.
        String types = minutiae.get("types").asText();
        assertTrue(types.contains("E"));
        for (int i = 0; i < types.length(); i++) {
            if (types.charAt(i) == 'E') {
                // Each ending's position, as row-major index y * WIDTH + x, is the centre of its
                // mark and must hold the ending colour.
                int at = minutiae.get("positionsY").get(i).asInt() * Fingers.WIDTH + minutiae.get("positionsX").get(i).asInt();
                assertEquals(0xFF8000, rgb[at] & 0xFFFFFF);
            }
        }
        // A corner lies far from any minutia and keeps its gray.
        int gray = image.getRawImage()[0] & 0xFF;
        assertEquals(gray << 16 | gray << 8 | gray, rgb[0] & 0xFFFFFF);
    }
}
