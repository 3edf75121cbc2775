#include <jni.h>

JNIEXPORT jstring JNICALL Java_vip_wqby_proplugin_NativeLib_stringFromJNI(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, "Hello from native");
}
