package com.welvifen.grFinger;

/**
 * A Version object stores the version and the license type of the GrFinger DLL.
 */

public class Version {

    /**
     * Returns the minor version.
     * @return the minor version.
     */
    public byte getMinorVersion() {
        return minorVersion;
    }

    /**
     * Returns the major version.
     * @return the major version.
     */
    public byte getMajorVersion() {
        return majorVersion;
    }

    /**
     * Returns the license type of GrFinger.
     * @return the license type of GrFinger.
     * <li><code>Version.GRFINGER_FULL</code> for the GrFingerFull version.
     * <li><code>Version.GRFINGER_LIGHT</code> for the GrFingerLight version.
     * <li><code>Version.GRFINGER_FREE</code> for the GrFingerFree version.
     */
    public int getLicenseType() {
        return licenseType;
    }

    /**
     * Returns the <code>String</code> representation of this <code>Version</code> object.
     * @return the <code>String</code> version of this <code>Version</code> object.
     */
    public String toString() {
        String licence = "The GrFinger DLL version is " + majorVersion + "." + minorVersion + ".\nThe license type is ";
        // A license type outside 1 to 3 leaves the text ending in "The license type is " with no
        // name.
        switch (licenseType) {
            case GRFINGER_FULL:
                licence += "'FULL'.";
                break;
            case GRFINGER_LIGHT:
                licence += "'LIGHT'.";
                break;
            case GRFINGER_FREE:
                licence += "'FREE'.";
                break;
        }
        return licence;
    }

    /**
     * The versions are signed bytes, so a value above 127 would read back as negative.
     */
    protected Version(byte majorVersion, byte minorVersion, int licenseType) {
        this.majorVersion = majorVersion;
        this.minorVersion = minorVersion;
        this.licenseType = licenseType;
    }
    private byte minorVersion;
    private byte majorVersion;
    private int licenseType;
    /**
     * getLicenseType returns one of these values, and toString maps only these three to a name.
     */
    public static final int GRFINGER_FULL = 1;
    public static final int GRFINGER_LIGHT = 2;
    public static final int GRFINGER_FREE = 3;
}
