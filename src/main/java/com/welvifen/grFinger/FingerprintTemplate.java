package com.welvifen.grFinger;

import java.io.Serializable;

/**
 * Represents the fingerprint template as well as the quality of the
 * image from which it was extracted.
 */
public class FingerprintTemplate implements Serializable {
    private int imageQuality;
    public static final int GR_IGNORED_QUALITY = -1;
    public static final int GR_BAD_QUALITY = 0;
    public static final int GR_MEDIUM_QUALITY = 1;
    public static final int GR_HIGH_QUALITY = 2;
    private byte[] data;
    private int size;

    /**
     * Creates a new FingerprintTemplate from the given data.
     *
     * @param data    byte array containing the template data
     * @param size    size of data
     * @param quality image quality
     */
    public FingerprintTemplate(byte[] data, int size, int quality) {
        // Keeps the array as given, so it may be longer than size. From GrFinger.extract it is the
        // full GR_MAX_SIZE_TEMPLATE buffer.
        this.data = data;
        this.size = size;
        this.imageQuality = quality;
    }

    /**
     * Creates a new FingerprintTemplate holding a copy of the first
     * <code>size</code> bytes of data, with ignored quality.
     *
     * @param data byte array containing the template data
     * @param size size of data
     */
    public FingerprintTemplate(byte[] data, int size) {
        // Copies exactly size bytes. A size larger than data.length throws
        // ArrayIndexOutOfBoundsException, a negative size throws NegativeArraySizeException, and 0
        // gives an empty array.
        this.data = new byte[size];
        for (int i = 0; i < size; i++) {
            this.data[i] = data[i];
        }

        this.size = size;
        this.imageQuality = GR_IGNORED_QUALITY;
    }

    /**
     * Returns the data attribute of FingerprintTemplate.
     *
     * @return the data holding the template
     */
    public byte[] getData() {
        // Returns the backing array without copying. Its length can exceed getSize().
        return data;
    }

    /**
     * Returns the quality of the image from which the template has been
     * extracted.
     *
     * @return the quality value
     */
    public int getImageQuality() {
        return imageQuality;
    }

    /**
     * Returns the size of the template data.
     *
     * @return the size of the template data
     */
    public int getSize() {
        return size;
    }
}
