/*
 * Stand-in for the fingerprint SDK's native library GrFingerJava and its fingerprint reader, which
 * can't be had. Each native method of com.welvifen.grFinger.GrFingerNative hands its arguments on
 * to the static method of the same name, less "_native", of the Java class GrFingerJava
 * (stubs/GrFingerJava.java), which does the work.
 */
#include <jni.h>
#include <stdarg.h>

#define NATIVE(name) JNIEXPORT jint JNICALL Java_com_welvifen_grFinger_GrFingerNative_##name##_1native

/* Calls GrFingerJava.name; when the class or method is missing, its Java error is left pending. */
static jint call(JNIEnv *env, const char *name, const char *signature, ...) {
    jclass stub = (*env)->FindClass(env, "GrFingerJava");
    jmethodID method = stub ? (*env)->GetStaticMethodID(env, stub, name, signature) : NULL;
    va_list args;
    jint result;
    if (method == NULL) {
        return -1;
    }
    va_start(args, signature);
    result = (*env)->CallStaticIntMethodV(env, stub, method, args);
    va_end(args);
    return result;
}

NATIVE(GrSetFileToKill)(JNIEnv *env, jobject self, jbyteArray name) {
    return call(env, "GrSetFileToKill", "([B)I", name);
}

NATIVE(GrDoKillFilesOnExit)(JNIEnv *env, jobject self) {
    return call(env, "GrDoKillFilesOnExit", "()I");
}

NATIVE(GrSetCurrentDirectory)(JNIEnv *env, jobject self, jbyteArray name) {
    return call(env, "GrSetCurrentDirectory", "([B)I", name);
}

NATIVE(GrCapInitialize)(JNIEnv *env, jobject self) {
    return call(env, "GrCapInitialize", "()I");
}

NATIVE(GrCapFinalize)(JNIEnv *env, jobject self) {
    return call(env, "GrCapFinalize", "()I");
}

NATIVE(GrCapStartCapture)(JNIEnv *env, jobject self, jstring id) {
    return call(env, "GrCapStartCapture", "(Ljava/lang/String;)I", id);
}

NATIVE(GrCapStopCapture)(JNIEnv *env, jobject self, jstring id) {
    return call(env, "GrCapStopCapture", "(Ljava/lang/String;)I", id);
}

NATIVE(GrCapSaveRawImageToFile)(JNIEnv *env, jobject self, jbyteArray raw, jint width, jint height,
        jbyteArray name, jint format) {
    return call(env, "GrCapSaveRawImageToFile", "([BII[BI)I", raw, width, height, name, format);
}

NATIVE(GrCapLoadImageFromFile)(JNIEnv *env, jobject self, jbyteArray name, jint format) {
    return call(env, "GrCapLoadImageFromFile", "([BI)I", name, format);
}

NATIVE(GrExtract)(JNIEnv *env, jobject self, jbyteArray raw, jint width, jint height, jint resolution,
        jbyteArray template, jintArray size, jint context) {
    return call(env, "GrExtract", "([BIII[B[II)I", raw, width, height, resolution, template, size, context);
}

NATIVE(GrInitialize)(JNIEnv *env, jobject self) {
    return call(env, "GrInitialize", "()I");
}

NATIVE(GrFinalize)(JNIEnv *env, jobject self) {
    return call(env, "GrFinalize", "()I");
}

NATIVE(GrCreateContext)(JNIEnv *env, jobject self, jintArray id) {
    return call(env, "GrCreateContext", "([I)I", id);
}

NATIVE(GrDestroyContext)(JNIEnv *env, jobject self, jint id) {
    return call(env, "GrDestroyContext", "(I)I", id);
}

NATIVE(GrVerify)(JNIEnv *env, jobject self, jbyteArray probe, jbyteArray candidate, jintArray score,
        jint context) {
    return call(env, "GrVerify", "([B[B[II)I", probe, candidate, score, context);
}

NATIVE(GrIdentifyPrepare)(JNIEnv *env, jobject self, jbyteArray probe, jint context) {
    return call(env, "GrIdentifyPrepare", "([BI)I", probe, context);
}

NATIVE(GrIdentify)(JNIEnv *env, jobject self, jbyteArray candidate, jintArray score, jint context) {
    return call(env, "GrIdentify", "([B[II)I", candidate, score, context);
}

NATIVE(GrSetIdentifyParameters)(JNIEnv *env, jobject self, jint threshold, jint rotation, jint context) {
    return call(env, "GrSetIdentifyParameters", "(III)I", threshold, rotation, context);
}

NATIVE(GrSetVerifyParameters)(JNIEnv *env, jobject self, jint threshold, jint rotation, jint context) {
    return call(env, "GrSetVerifyParameters", "(III)I", threshold, rotation, context);
}

NATIVE(GrGetIdentifyParameters)(JNIEnv *env, jobject self, jintArray threshold, jintArray rotation,
        jint context) {
    return call(env, "GrGetIdentifyParameters", "([I[II)I", threshold, rotation, context);
}

NATIVE(GrGetVerifyParameters)(JNIEnv *env, jobject self, jintArray threshold, jintArray rotation,
        jint context) {
    return call(env, "GrGetVerifyParameters", "([I[II)I", threshold, rotation, context);
}

NATIVE(GrSetBiometricDisplayColors)(JNIEnv *env, jobject self, jint minutia, jint selected,
        jint added, jint ridge, jint bifurcation, jint ending) {
    return call(env, "GrSetBiometricDisplayColors", "(IIIIII)I",
            minutia, selected, added, ridge, bifurcation, ending);
}

NATIVE(GrBiometricDisplay)(JNIEnv *env, jobject self, jbyteArray template, jbyteArray raw, jint width,
        jint height, jint resolution, jintArray display, jint context) {
    return call(env, "GrBiometricDisplay", "([B[BIII[II)I",
            template, raw, width, height, resolution, display, context);
}

NATIVE(GrCapRawImageToHandle)(JNIEnv *env, jobject self, jbyteArray raw, jint width, jint height,
        jintArray handle) {
    return call(env, "GrCapRawImageToHandle", "([BII[I)I", raw, width, height, handle);
}

NATIVE(GrGetGrFingerVersion)(JNIEnv *env, jobject self, jbyteArray major, jbyteArray minor) {
    return call(env, "GrGetGrFingerVersion", "([B[B)I", major, minor);
}

JNIEXPORT void JNICALL Java_com_welvifen_grFinger_GrFingerNative_getCallBacks(JNIEnv *env, jobject self) {
    call(env, "getCallBacks", "(Ljava/lang/Object;)I", self);
}
