/*
 * Stand-in for the app's libloude-native JNI library (the real one cannot be had).
 * Used for tests and the start host only. It answers every native getter from a Java
 * system property (e.g. -Dloude.backendBaseURL=...) set by whoever starts this machine;
 * it holds no real values. An unset property gives "" (or an empty array).
 * Build: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *            -o libloude-native.so loude_native.c
 */
#include <jni.h>

/* System.getProperty(key, "") */
static jstring prop(JNIEnv *env, const char *key) {
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty",
        "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    return (jstring) (*env)->CallStaticObjectMethod(env, sys, get,
        (*env)->NewStringUTF(env, key), (*env)->NewStringUTF(env, ""));
}

/* The property split on ','; unset or empty gives an empty String[]. */
static jobjectArray list(JNIEnv *env, const char *key) {
    jstring value = prop(env, key);
    if (value == NULL || (*env)->GetStringLength(env, value) == 0) {
        jclass string = (*env)->FindClass(env, "java/lang/String");
        return (*env)->NewObjectArray(env, 0, string, NULL);
    }
    jclass string = (*env)->GetObjectClass(env, value);
    jmethodID split = (*env)->GetMethodID(env, string, "split",
        "(Ljava/lang/String;)[Ljava/lang/String;");
    return (jobjectArray) (*env)->CallObjectMethod(env, value, split, (*env)->NewStringUTF(env, ","));
}

#define CONFIG(name) Java_cc_syvono_loude_core_api_LoudeAPIConfig_##name
#define STRING(name, key) \
    JNIEXPORT jstring JNICALL CONFIG(name)(JNIEnv *env, jclass c) { return prop(env, key); }

STRING(nativeGetActivationPath, "loude.activationPath")
STRING(nativeGetBackendBaseURL, "loude.backendBaseURL")
STRING(nativeGetEndpointConfigPath, "loude.endpointConfigPath")
STRING(nativeGetFreeProvisionPath, "loude.freeProvisionPath")
STRING(nativeGetFrontingHost, "loude.frontingHost")
STRING(nativeGetFrontingSNIDomain, "loude.frontingSNIDomain")
STRING(nativeGetPla, "loude.pla")
STRING(nativeGetPlaPS, "loude.plaPS")
STRING(nativeGetPlaSA, "loude.plaSA")
STRING(nativeGetReferralPath, "loude.referralPath")
STRING(nativeGetStorePurchaseActivationPath, "loude.storePurchaseActivationPath")
STRING(nativeGetVer, "loude.ver")

JNIEXPORT jobjectArray JNICALL CONFIG(nativeGetEmergencyBackendBaseURLs)(JNIEnv *env, jclass c) {
    return list(env, "loude.emergencyBackendBaseURLs");
}

JNIEXPORT jobjectArray JNICALL
Java_cc_syvono_loude_core_api_RemnaWaveClient_nativeGetFrontingSubDomains(JNIEnv *env, jclass c) {
    return list(env, "loude.frontingSubDomains");
}
