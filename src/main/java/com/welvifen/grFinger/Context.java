package com.welvifen.grFinger;

/**
 * The Context class identifies specific contexts (independent identifications)
 * to be used by the biometric routines.
 */
public class Context {
    private int id = 0;
    private GrFingerNative grFingerNative;

    /**
     * Wraps a fixed id without creating a native context. Only the two constants below use it, and
     * they get no native wrapper.
     */
    private Context (int pId) {
        id = pId;
    }

    /**
     * Creates a new context.
     *
     * @param grFinger GrFinger instance
     */
    public Context (GrFinger grFinger) throws GrErrorException {
        int[] contextID = new int[1];
        grFingerNative = grFinger.getGrFingerNative();
        int result = grFingerNative.GrCreateContext_native(contextID);
        // Negative codes are errors. The new id comes back through the one-element array.
        if (result < GrFinger.GR_OK) {
            throw new GrErrorException(result);
        } else {
            id = contextID[0];
        }
    }

    /**
     * Finalization method. Destroys the native context.
     */
    protected void finalize() throws Throwable {
        // Id 0 is the default context, which was never created here, so it is never destroyed.
        if (id != 0) {
            int result = grFingerNative.GrDestroyContext_native(id);
            if (result < GrFinger.GR_OK) {
                throw new GrErrorException(result);
            }
        }
        super.finalize();
    }

    /**
     * Returns the ID of this context.
     *
     * @return The context id
     */
    protected int getId() {
        return id;
    }

    /**
     * This is a special constant. It points to the default context (id 0).
     */
    public static final Context DEFAULT_CONTEXT = new Context (0);

    /**
     * Holds id -1, built like DEFAULT_CONTEXT through the private constructor.
     */
    public static final Context GR_NO_CONTEXT = new Context (-1);
}
