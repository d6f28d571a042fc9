package com.welvifen.grFinger;

import java.awt.image.DirectColorModel;
import java.awt.image.ImageProducer;
import java.awt.image.MemoryImageSource;

/**
 * Fingerprint image data and some convenience methods.
 */
public class FingerprintImage {
    private int resolution;
    private byte[] rawImage;
    private int width;
    private int height;

    /**
     * The BMP image format.
     */
    public static final int GRCAP_IMAGE_FORMAT_BMP = 501;

    private GrFingerNative grFingerNative;

    /**
     * Creates a FingerprintImage holding the specified raw image.
     *
     * @param grFinger   GrFinger instance
     * @param rawImage   Byte array containing the raw image
     * @param width      Image width
     * @param height     Image height
     * @param resolution Image resolution
     */
    public FingerprintImage (GrFinger grFinger, byte[] rawImage, int width, int height, int resolution) {
        // The array is kept by reference, not copied, so later changes by the caller show through
        // getRawImage and the native calls.
        this.rawImage = rawImage;
        this.width = width;
        this.height = height;
        this.resolution = resolution;
        // The wrapper is read once here, and all later native calls on this image go through that
        // instance.
        grFingerNative = grFinger.getGrFingerNative();
    }

    /**
     * The vertical size of the fingerprint image in pixels.
     *
     * @return The image height
     */
    public int getHeight() {
        return height;
    }

    /**
     * Returns the raw image data.
     *
     * @return The raw image data
     */
    public byte[] getRawImage() {
        return rawImage;
    }

    /**
     * The horizontal size of the fingerprint image in pixels.
     *
     * @return The image width
     */
    public int getWidth() {
        return width;
    }

    /**
     * Saves the image to a file.
     *
     * @param filename The file path
     * @param format   The image format
     */
    public void saveToFile(String filename, int format) throws GrErrorException {
        // The filename goes to the native side as null-terminated bytes. format is a constant such
        // as GRCAP_IMAGE_FORMAT_BMP.
        int result = grFingerNative.GrCapSaveRawImageToFile_native(rawImage,
                width, height, GrFinger.getCString(filename), format);

        if (result < GrFinger.GR_OK) {
            throw new GrErrorException(result);
        }
    }

    /**
     * Returns the resolution for the image.
     *
     * @return The image resolution
     */
    public int getResolution() {
        return resolution;
    }

    /**
     * Creates a new ImageProducer for the Image held by this
     * FingerprintImage instance.
     * This method is helpful for displaying the image using Java AWT/Swing.
     *
     * @return The ImageProducer for the Image
     */
    public ImageProducer newImageProducer() throws GrErrorException {
        // One int per pixel, filled row by row by the native call. For example, 320 x 240 gives
        // 76,800 entries. width and height are not range-checked here.
        int[] handle = new int[width * height];

        int result = grFingerNative.GrCapRawImageToHandle_native(rawImage,
                width, height, handle);

        if (result < GrFinger.GR_OK) {
            throw new GrErrorException(result);
        }

        // Creates image producer
        DirectColorModel dcm = new DirectColorModel(24, 0x00FF0000, 0x0000FF00,
                0x000000FF);
        // Each int is read as 0xRRGGBB in its low 24 bits. The scan stride equals width, so rows
        // are packed with no padding.
        return new MemoryImageSource(width, height, dcm, handle, 0, width);
    }
}
