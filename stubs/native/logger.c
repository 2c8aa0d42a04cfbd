/*
 * Stand-in for libloggerlarge, the app's own native string store. The app hides those strings, so
 * this holds none of them: every function returns an empty string, which getS passes on as is.
 */
#include <jni.h>

#define EMPTY(cls, name) \
    JNIEXPORT jstring JNICALL Java_com_alrevex_enter_ui_meet_##cls##_##name(JNIEnv *env, jobject self) \
    { return (*env)->NewStringUTF(env, ""); }

EMPTY(SplashActivity, logMessage)
EMPTY(SplashActivity, logLargeMessage)
EMPTY(SplashActivity, getSDKAds)
EMPTY(InfoActivity, logMessage)
EMPTY(InfoActivity, logLargeMessage)
EMPTY(InfoActivity, getSDKAds)
