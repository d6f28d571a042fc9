package com.welvifen.grFinger;

/**
 * A MatchParameters object stores information about the matching parameters, such as threshold and rotation tolerance.
 */

public class MatchParameters {

    /**
     * Sets the rotation tolerance.
     * @param rotationTolerance rotation tolerance to be set.
     */
    public void setRotationTolerance(int rotationTolerance) {
        // No range check is made on either value.
        this.rotationTolerance = rotationTolerance;
    }

    /**
     * Sets the threshold.
     * @param threshold threshold to be set.
     */
    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    /**
     * Returns the rotation tolerance.
     * @return rotation tolerance of the <code>MatchParameters</code> object.
     */
    public int getRotationTolerance() {
        return rotationTolerance;
    }

    /**
     * Returns the threshold.
     * @return threshold of the <code>MatchParameters</code> object.
     */
    public int getThreshold() {
        return threshold;
    }

    /**
     * Instantiates a <code>MatchParameters</code> object with the given parameters.
     * @param threshold threshold to be set.
     * @param rotationTolerance rotation tolerance to be set.
     */
    public MatchParameters(int threshold, int rotationTolerance) {
        this.threshold = threshold;
        this.rotationTolerance = rotationTolerance;
    }
    private int threshold;
    private int rotationTolerance;
}
