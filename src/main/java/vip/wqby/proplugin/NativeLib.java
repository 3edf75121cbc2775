/*
 * Loads the native library proplugin once, when the class is first used, and declares one native
 * call that returns a string.
 */
package vip.wqby.proplugin;

/**
 * 原生库
 */
public class NativeLib {
    static {
        System.loadLibrary("proplugin");
    }

    public native String stringFromJNI();
}
