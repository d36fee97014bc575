/*
 * Declares a set of static native methods whose bodies live in the 'pioneer' native library, so
 * this class is only a Java-side binding with no logic of its own. A native call can run only
 * after the static initializer has loaded that library.
 */
package com.galbero.pioneer;

import com.galbero.iguardservice.IGuardListener;
import com.galbero.watchdog.keyevent.KeyEventProcess;

public class GalberoPioneer {
    private static final String TAG = GalberoPioneer.class.getSimpleName();
    // Loads the 'pioneer' native library when the class is first used.
    static {
        // A failed load throws UnsatisfiedLinkError, so class initialization fails and none of the
        // native methods below can then be called.
        System.loadLibrary("pioneer");
    }

    /**
     * The listener object is passed into native code, and what is done with it is decided there.
     */
    public static native void setGuardListener(IGuardListener guardListener);
    // TODO:通过jni实现底层串口通信

    public static native int keyboardInit();

    public static native void keyboardClose();

    public static native short afeScan();

    public static native void keyboardScan();

    public static native short keyboardGetKey();

    public static native void uartSetLed(int keyLightLevel);

    public static native void initMotor();

    public static native void runMotor(int motorPos);

    public static native void setMotorManualReset();

    public static native void setPinchHandFlag(boolean flag);

    public static native short keyboardGetMotorPos();

    public static native short keyboardGetMotorPinchHandFlag();

    public static native short keyboardGetMotorErrorFlag();

    public static native short keyboardGetMotorPowerOffHandFlag();

    public static native void setSystemPowerOff();

    public static native void setSystemRestart();

    public static native void setMotorCurPos(int motorCurPos);

    public static native void configCheckPowerOff();

    public static native void cancelPowerDown();

    private KeyEventProcess keyEventProcess;
}
