/*
 * Stand-in for the device's native library "pioneer" (keyboard, AFE and motor boards on a serial
 * line), which is not part of this project. It has every native method that
 * com.galbero.pioneer.GalberoPioneer declares: no key is ever waiting, no AFE overload and no motor
 * fault is reported, and the motor reaches at once the position it is sent to.
 */
#include <jni.h>

#define FN(name) Java_com_galbero_pioneer_GalberoPioneer_##name

static volatile jint motor_pos = 0;
static jobject guard_listener = NULL;

JNIEXPORT void JNICALL FN(setGuardListener)(JNIEnv *env, jclass cls, jobject listener) {
    if (guard_listener != NULL) {
        (*env)->DeleteGlobalRef(env, guard_listener);
    }
    guard_listener = listener == NULL ? NULL : (*env)->NewGlobalRef(env, listener);
}

JNIEXPORT jint JNICALL FN(keyboardInit)(JNIEnv *env, jclass cls) { return 0; }
JNIEXPORT void JNICALL FN(keyboardClose)(JNIEnv *env, jclass cls) {}
JNIEXPORT jshort JNICALL FN(afeScan)(JNIEnv *env, jclass cls) { return 255; }
JNIEXPORT void JNICALL FN(keyboardScan)(JNIEnv *env, jclass cls) {}
JNIEXPORT jshort JNICALL FN(keyboardGetKey)(JNIEnv *env, jclass cls) { return 0xFF; }
JNIEXPORT void JNICALL FN(uartSetLed)(JNIEnv *env, jclass cls, jint level) {}
JNIEXPORT void JNICALL FN(initMotor)(JNIEnv *env, jclass cls) {}
JNIEXPORT void JNICALL FN(runMotor)(JNIEnv *env, jclass cls, jint pos) { motor_pos = pos; }
JNIEXPORT void JNICALL FN(setMotorManualReset)(JNIEnv *env, jclass cls) {}
JNIEXPORT void JNICALL FN(setPinchHandFlag)(JNIEnv *env, jclass cls, jboolean flag) {}
JNIEXPORT jshort JNICALL FN(keyboardGetMotorPos)(JNIEnv *env, jclass cls) { return (jshort) motor_pos; }
JNIEXPORT jshort JNICALL FN(keyboardGetMotorPinchHandFlag)(JNIEnv *env, jclass cls) { return 0; }
JNIEXPORT jshort JNICALL FN(keyboardGetMotorErrorFlag)(JNIEnv *env, jclass cls) { return 0; }
JNIEXPORT jshort JNICALL FN(keyboardGetMotorPowerOffHandFlag)(JNIEnv *env, jclass cls) { return 0; }
JNIEXPORT void JNICALL FN(setSystemPowerOff)(JNIEnv *env, jclass cls) {}
JNIEXPORT void JNICALL FN(setSystemRestart)(JNIEnv *env, jclass cls) {}
JNIEXPORT void JNICALL FN(setMotorCurPos)(JNIEnv *env, jclass cls, jint pos) { motor_pos = pos; }
JNIEXPORT void JNICALL FN(configCheckPowerOff)(JNIEnv *env, jclass cls) {}
JNIEXPORT void JNICALL FN(cancelPowerDown)(JNIEnv *env, jclass cls) {}
