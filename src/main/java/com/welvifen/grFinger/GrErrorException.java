/*
 * Checked exception carrying a negative status code returned by the native fingerprint routines,
 * with getMessage turning known codes into fixed English text. GrFinger, Context and
 * FingerprintImage create it with the raw code whenever a native call returns less than GR_OK.
 * Callers read the code back through getErrno to compare it against the constants.
 */
package com.welvifen.grFinger;

/**
 * Exception thrown by GrFinger internal routines.
 */
public class GrErrorException extends Exception {
    /**
     * Kept exactly as passed in and never checked against the constants below, so any int is
     * accepted.
     */
    private int errno;

    /**
     * Codes fall into three bands: -1 to -7, -107 to -114, and -201 to -208.
     */
    protected static final int GR_ERROR_INITIALIZE_FAIL = -1;
    protected static final int GR_ERROR_NOT_INITIALIZED = -2;
    protected static final int GR_ERROR_FAIL_LICENSE_READ = -3;
    protected static final int GR_ERROR_NO_VALID_LICENSE = -4;
    protected static final int GR_ERROR_NULL_ARGUMENT = -5;
    protected static final int GR_ERROR_FAIL = -6;
    protected static final int GR_ERROR_ALLOC = -7;
    protected static final int GR_ERROR_WRONG_USE = -107;
    protected static final int GR_ERROR_EXTRACT = -108;
    protected static final int GR_ERROR_SIZE_OFF_RANGE = -109;
    protected static final int GR_ERROR_RES_OFF_RANGE = -110;
    protected static final int GR_ERROR_CONTEXT_NOT_CREATED = -111;
    protected static final int GR_ERROR_INVALID_CONTEXT = -112;
    protected static final int GR_ERROR_ERROR = -113;
    protected static final int GR_ERROR_NOT_ENOUGH_SPACE = -114;
    protected static final int GR_ERROR_CONNECT_SENSOR = -201;
    protected static final int GR_ERROR_CAPTURING = -202;
    protected static final int GR_ERROR_CANCEL_CAPTURING = -203;
    protected static final int GR_ERROR_INVALID_ID_SENSOR = -204;
    protected static final int GR_ERROR_SENSOR_NOT_CAPTURING = -205;
    protected static final int GR_ERROR_INVALID_EXT = -206;
    protected static final int GR_ERROR_INVALID_FILENAME = -207;
    protected static final int GR_ERROR_INVALID_FILETYPE = -208;

    /**
     * Protected, so only code in this package or a subclass can raise it. No message is passed to
     * Exception, so the getMessage override below supplies all the text.
     */
    protected GrErrorException (int pError) {
        errno = pError;
    }

    /**
     * Returns the native error number.
     *
     * @return error number
     */
    public int getErrno() {
        return errno;
    }

    /**
     * Returns the String error message.
     *
     * @return error message
     */
    public String getMessage() {
        // Each listed code maps to one fixed string. Any other value, including zero, a positive
        // number or a gap such as -8 or -150, falls to the default text. Example: errno -109
        // returns "Size out off range".
        switch (errno) {
            case GR_ERROR_INITIALIZE_FAIL:
                return "Initialization failed";
            case GR_ERROR_NOT_INITIALIZED:
                return "Not Initialized";
            case GR_ERROR_FAIL_LICENSE_READ:
                return "Failed reading license";
            case GR_ERROR_NO_VALID_LICENSE:
                return "No Valid License";
            case GR_ERROR_NULL_ARGUMENT:
                return "Null Argument";
            case GR_ERROR_FAIL:
                return "Fail";
            case GR_ERROR_ALLOC:
                return "Not enougth memory";
            case GR_ERROR_WRONG_USE:
                return "Wrong use";
            case GR_ERROR_EXTRACT:
                return "Extraction Error";
            case GR_ERROR_SIZE_OFF_RANGE:
                return "Size out off range";
            case GR_ERROR_RES_OFF_RANGE:
                return "Resolution out off range";
            case GR_ERROR_CONTEXT_NOT_CREATED:
                return "Context not created";
            case GR_ERROR_INVALID_CONTEXT:
                return "Invalid Context";
            case GR_ERROR_ERROR:
                return "Error";
            case GR_ERROR_NOT_ENOUGH_SPACE:
                return "Not enough space on buffer";
            case GR_ERROR_CONNECT_SENSOR:
                return "Error connecting sensor";
            case GR_ERROR_CAPTURING:
                return "Error capturing image";
            case GR_ERROR_CANCEL_CAPTURING:
                return "Error Cancel Capturing";
            case GR_ERROR_INVALID_ID_SENSOR:
                return "Invalid Sensor ID";
            case GR_ERROR_SENSOR_NOT_CAPTURING:
                return "Sensor is not capturing";
            case GR_ERROR_INVALID_EXT:
                return "Invalid file extension";
            case GR_ERROR_INVALID_FILENAME:
                return "Invalid filename";
            case GR_ERROR_INVALID_FILETYPE:
                return "Invalid filetype";
            default:
                return "Unknow error";
        }
    }
}
