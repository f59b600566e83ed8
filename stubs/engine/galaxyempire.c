/*
 * Stand-in for the game's native engine, libgalaxyempire.so (C++ and Lua), which is not part of
 * this repository. Every native method that the Java side declares is here: it reports its call
 * and arguments through android.util.Log under the tag "Engine" and returns 0, false or nothing.
 * It runs no game.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define TAG "Engine"
#define FN(pkg, cls, name) Java_com_minelor_spartanwar_##pkg##_##cls##_##name

static void report(JNIEnv *env, const char *msg) {
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, TAG);
    jstring text = (*env)->NewStringUTF(env, msg);
    (*env)->CallStaticIntMethod(env, log, info, tag, text);
    (*env)->DeleteLocalRef(env, text);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, log);
}

/* Appends s to buf (of size n), cut to what fits. */
static void append(char *buf, size_t n, const char *s) {
    size_t used = strlen(buf);
    if (used + 1 < n) {
        strncat(buf, s, n - used - 1);
    }
}

static void append_string(JNIEnv *env, char *buf, size_t n, jstring s) {
    if (s == NULL) {
        append(buf, n, "null");
        return;
    }
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    append(buf, n, chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
}

static void append_strings(JNIEnv *env, char *buf, size_t n, jobjectArray a) {
    append(buf, n, "[");
    jsize len = a == NULL ? 0 : (*env)->GetArrayLength(env, a);
    for (jsize i = 0; i < len; i++) {
        jstring s = (jstring) (*env)->GetObjectArrayElement(env, a, i);
        append(buf, n, i == 0 ? "" : ",");
        append_string(env, buf, n, s);
        (*env)->DeleteLocalRef(env, s);
    }
    append(buf, n, "]");
}

/* Reports head (the call up to its opening bracket, or its first arguments) and string arguments. */
static void report_strings(JNIEnv *env, const char *head, int count, jstring s1, jstring s2, jstring s3,
        jstring s4, jstring s5) {
    char buf[4096] = "";
    jstring all[5] = {s1, s2, s3, s4, s5};
    append(buf, sizeof buf, head);
    for (int i = 0; i < count; i++) {
        append(buf, sizeof buf, i == 0 && head[strlen(head) - 1] == '(' ? "" : ", ");
        append_string(env, buf, sizeof buf, all[i]);
    }
    append(buf, sizeof buf, ")");
    report(env, buf);
}

#define PLAIN(pkg, cls, name) \
    JNIEXPORT void JNICALL FN(pkg, cls, name)(JNIEnv *env, jclass c) { report(env, #cls "." #name "()"); }
#define BRIDGE(pkg, cls) PLAIN(pkg, cls, initJNI) PLAIN(pkg, cls, releaseJNI)

BRIDGE(utils_social, SocialUtils)
BRIDGE(utils_store, StoreUtils)
BRIDGE(utils_db, DatabaseUtils)
BRIDGE(utils_common, CommonUtils)
BRIDGE(utils_audio, AudioEngine)
BRIDGE(utils_video, VideoEngine)
BRIDGE(utils_input, TextInput)
BRIDGE(utils_network, ExtHttpConnection)
BRIDGE(utils_network, NetUtils)
BRIDGE(utils_notification, NotificationUtils)
BRIDGE(utils_helpshift, HelpShiftUtils)
BRIDGE(utils_system, DeviceInfo)

PLAIN(utils_store, StoreUtils, stopLoading)
PLAIN(utils_common, CommonUtils, onLuaResume)
PLAIN(utils_common, CommonUtils, onLuaPause)
PLAIN(utils_audio, AudioEngine, pause)
PLAIN(utils_audio, AudioEngine, resume)
PLAIN(utils_video, VideoEngine, pause)
PLAIN(utils_video, VideoEngine, resume)
PLAIN(utils_gl, GL2JNILib, step)

JNIEXPORT jboolean JNICALL FN(utils_common, CommonUtils, onBackPressed)(JNIEnv *env, jclass c) {
    report(env, "CommonUtils.onBackPressed()");
    return JNI_FALSE;
}

JNIEXPORT void JNICALL FN(utils_gl, GL2JNILib, init)(JNIEnv *env, jclass c, jint width, jint height) {
    char buf[128];
    snprintf(buf, sizeof buf, "GL2JNILib.init(%d, %d)", (int) width, (int) height);
    report(env, buf);
}

JNIEXPORT void JNICALL FN(utils_gl, GL2JNILib, accelerometerEvent)(JNIEnv *env, jclass c, jfloat x, jfloat y,
        jfloat z) {
    char buf[128];
    snprintf(buf, sizeof buf, "GL2JNILib.accelerometerEvent(%.4f, %.4f, %.4f)", x, y, z);
    report(env, buf);
}

JNIEXPORT void JNICALL FN(utils_social, SocialUtils, onGetFBFriendsSuccess)(JNIEnv *env, jclass c,
        jboolean isSuccess, jstring friends) {
    report_strings(env, isSuccess ? "SocialUtils.onGetFBFriendsSuccess(true"
            : "SocialUtils.onGetFBFriendsSuccess(false", 1, friends, NULL, NULL, NULL, NULL);
}

JNIEXPORT void JNICALL FN(utils_social, SocialUtils, onFBShareSuccess)(JNIEnv *env, jclass c, jint shareType) {
    char buf[96];
    snprintf(buf, sizeof buf, "SocialUtils.onFBShareSuccess(%d)", (int) shareType);
    report(env, buf);
}

JNIEXPORT void JNICALL FN(utils_social, SocialUtils, onFBLoginSuccess)(JNIEnv *env, jclass c, jboolean isSuccess,
        jstring openid, jstring token, jstring gender, jstring name) {
    report_strings(env, isSuccess ? "SocialUtils.onFBLoginSuccess(true"
            : "SocialUtils.onFBLoginSuccess(false", 4, openid, token, gender, name, NULL);
}

JNIEXPORT void JNICALL FN(utils_store, StoreUtils, productDataReceived)(JNIEnv *env, jclass c,
        jobjectArray productIds, jobjectArray prices) {
    char buf[4096] = "StoreUtils.productDataReceived(";
    append_strings(env, buf, sizeof buf, productIds);
    append(buf, sizeof buf, ", ");
    append_strings(env, buf, sizeof buf, prices);
    append(buf, sizeof buf, ")");
    report(env, buf);
}

JNIEXPORT void JNICALL FN(utils_store, StoreUtils, verifyGPV3Purchase)(JNIEnv *env, jclass c, jstring orderId,
        jstring originalJson, jstring signature) {
    report_strings(env, "StoreUtils.verifyGPV3Purchase(", 3, orderId, originalJson, signature, NULL,
            NULL);
}

JNIEXPORT void JNICALL FN(utils_store, PollingUtils, queryPaymentResult)(JNIEnv *env, jclass c, jstring orderId,
        jstring productId) {
    report_strings(env, "PollingUtils.queryPaymentResult(", 2, orderId, productId, NULL, NULL, NULL);
}
