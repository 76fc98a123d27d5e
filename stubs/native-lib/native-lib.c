/*
 * Stand-in for native-lib, the game engine (not in this repository and not rebuilt here). It
 * implements every native method of both MainActivity classes and of IronSourceHelper, and each
 * only logs its name and arguments through android.util.Log with the tag "native-lib".
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

static void say(JNIEnv *env, const char *format, ...)
{
    char message[512];
    va_list args;
    va_start(args, format);
    vsnprintf(message, sizeof message, format, args);
    va_end(args);

    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID d = (*env)->GetStaticMethodID(env, log, "d", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, d, (*env)->NewStringUTF(env, "native-lib"), (*env)->NewStringUTF(env, message));
}

/* A ByteBuffer is logged by its capacity, or as null */
static const char *buffer(JNIEnv *env, jobject b, char *text)
{
    if (b == NULL) {
        return "null";
    }
    sprintf(text, "%lld", (long long) (*env)->GetDirectBufferCapacity(env, b));
    return text;
}

#define BOOL(b) ((b) ? "true" : "false")

#define ENGINE(pkg) \
JNIEXPORT void JNICALL Java_jp_co_welrenix_##pkg##_MainActivity_sysInit(JNIEnv *env, jclass c, jobject activity) \
{ say(env, "sysInit(%s)", activity ? "activity" : "null"); } \
JNIEXPORT void JNICALL Java_jp_co_welrenix_##pkg##_MainActivity_fsInit(JNIEnv *env, jclass c, jobject assets) \
{ say(env, "fsInit(%s)", assets ? "assets" : "null"); } \
JNIEXPORT void JNICALL Java_jp_co_welrenix_##pkg##_MainActivity_gfxInit(JNIEnv *env, jclass c) \
{ say(env, "gfxInit()"); } \
JNIEXPORT void JNICALL Java_jp_co_welrenix_##pkg##_MainActivity_gfxResize(JNIEnv *env, jclass c, jint w, jint h) \
{ say(env, "gfxResize(%d, %d)", w, h); } \
JNIEXPORT void JNICALL Java_jp_co_welrenix_##pkg##_MainActivity_appInit(JNIEnv *env, jclass c) \
{ say(env, "appInit()"); } \
JNIEXPORT void JNICALL Java_jp_co_welrenix_##pkg##_MainActivity_appUpdateDraw(JNIEnv *env, jclass c) \
{ say(env, "appUpdateDraw()"); } \
JNIEXPORT void JNICALL Java_jp_co_welrenix_##pkg##_MainActivity_appFocus(JNIEnv *env, jclass c, jboolean focus) \
{ say(env, "appFocus(%s)", BOOL(focus)); } \
JNIEXPORT void JNICALL Java_jp_co_welrenix_##pkg##_MainActivity_appTouch(JNIEnv *env, jclass c, jint action, jfloat x, jfloat y, jfloat p) \
{ say(env, "appTouch(%d, %g, %g, %g)", action, x, y, p); } \
JNIEXPORT void JNICALL Java_jp_co_welrenix_##pkg##_MainActivity_appKey(JNIEnv *env, jclass c, jstring key, jint code, jboolean down) \
{ \
    const char *text = (*env)->GetStringUTFChars(env, key, NULL); \
    say(env, "appKey(%s, %d, %s)", text, code, BOOL(down)); \
    (*env)->ReleaseStringUTFChars(env, key, text); \
} \
JNIEXPORT void JNICALL Java_jp_co_welrenix_##pkg##_MainActivity_shareComplete(JNIEnv *env, jclass c, jboolean success) \
{ say(env, "shareComplete(%s)", BOOL(success)); } \
JNIEXPORT void JNICALL Java_jp_co_welrenix_##pkg##_MainActivity_newResponse(JNIEnv *env, jclass c, jint h, jint code, jobject data, jboolean flag) \
{ char text[32]; say(env, "newResponse(%d, %d, %s, %s)", h, code, buffer(env, data, text), BOOL(flag)); } \
JNIEXPORT void JNICALL Java_jp_co_welrenix_##pkg##_MainActivity_onResponseCode(JNIEnv *env, jclass c, jint h, jint code) \
{ say(env, "onResponseCode(%d, %d)", h, code); } \
JNIEXPORT void JNICALL Java_jp_co_welrenix_##pkg##_MainActivity_onResponseData(JNIEnv *env, jclass c, jint h, jobject data) \
{ char text[32]; say(env, "onResponseData(%d, %s)", h, buffer(env, data, text)); } \
JNIEXPORT void JNICALL Java_jp_co_welrenix_##pkg##_MainActivity_onResponseFinish(JNIEnv *env, jclass c, jint h, jboolean flag) \
{ say(env, "onResponseFinish(%d, %s)", h, BOOL(flag)); }

ENGINE(newjapan)
ENGINE(nyankotmtm)

JNIEXPORT void JNICALL Java_jp_co_welrenix_nyankotmtm_IronSourceHelper_nativeOnAdOpened(JNIEnv *env, jclass c)
{ say(env, "nativeOnAdOpened()"); }
JNIEXPORT void JNICALL Java_jp_co_welrenix_nyankotmtm_IronSourceHelper_nativeOnAdClosed(JNIEnv *env, jclass c)
{ say(env, "nativeOnAdClosed()"); }
JNIEXPORT void JNICALL Java_jp_co_welrenix_nyankotmtm_IronSourceHelper_nativeOnAdRewarded(JNIEnv *env, jclass c)
{ say(env, "nativeOnAdRewarded()"); }
