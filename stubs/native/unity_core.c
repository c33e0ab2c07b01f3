/*
 * Stand-in for the app's native core library "unity-core" (the real one ships prebuilt with the
 * game). It binds the three native methods of com.ss.fire.SmoSdkApplication and logs each call
 * through android.util.Log (tag "unity-core"), so a run shows that the native setup happened.
 */
#include <jni.h>
#include <stdio.h>

static void log_info(JNIEnv *env, const char *msg) {
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, i, (*env)->NewStringUTF(env, "unity-core"), (*env)->NewStringUTF(env, msg));
}

JNIEXPORT void JNICALL
Java_com_ss_fire_SmoSdkApplication_attachBContext(JNIEnv *env, jobject app, jobject context) {
    log_info(env, "attachBContext");
}

JNIEXPORT void JNICALL
Java_com_ss_fire_SmoSdkApplication_onCreate(JNIEnv *env, jobject app, jobject application, jobject assets) {
    log_info(env, assets != NULL ? "onCreate with assets" : "onCreate without assets");
}

JNIEXPORT void JNICALL
Java_com_ss_fire_SmoSdkApplication_SetConfig(JNIEnv *env, jobject app, jint adMode) {
    char msg[32];
    snprintf(msg, sizeof msg, "SetConfig(%d)", (int) adMode);
    log_info(env, msg);
}
