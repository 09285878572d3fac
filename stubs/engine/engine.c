/*
 * Stand-in for the native game engine (stubs/, see README). It implements every native method of
 * the Java layer, logs each call with its arguments through android.util.Log (tag "ixengine")
 * and returns what its arguments determine, or a plain default. It renders and runs nothing.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

#define JIX(cls, name) Java_com_mz_jix_##cls##_##name
#define REPORT(cls, name) Java_com_mz_jix_report_##cls##_##name

typedef struct { char text[4096]; size_t n; } line;

static void put(line *l, const char *fmt, ...) {
  va_list ap;
  va_start(ap, fmt);
  int w = vsnprintf(l->text + l->n, sizeof l->text - l->n, fmt, ap);
  va_end(ap);
  if (w > 0) l->n = l->n + w < sizeof l->text ? l->n + w : sizeof l->text - 1;
}

/* Appends " " and String.valueOf(o); arrays as java.util.Arrays shows them. */
static void put_obj(JNIEnv *env, line *l, jobject o) {
  jstring s = NULL;
  jclass ints = (*env)->FindClass(env, "[I");
  jclass objs = (*env)->FindClass(env, "[Ljava/lang/Object;");
  if (o != NULL && ((*env)->IsInstanceOf(env, o, ints) || (*env)->IsInstanceOf(env, o, objs))) {
    jclass arrays = (*env)->FindClass(env, "java/util/Arrays");
    int isInts = (*env)->IsInstanceOf(env, o, ints);
    jmethodID m = (*env)->GetStaticMethodID(env, arrays, isInts ? "toString" : "deepToString",
        isInts ? "([I)Ljava/lang/String;" : "([Ljava/lang/Object;)Ljava/lang/String;");
    s = (jstring) (*env)->CallStaticObjectMethod(env, arrays, m, o);
    (*env)->DeleteLocalRef(env, arrays);
  } else {
    jclass string = (*env)->FindClass(env, "java/lang/String");
    jmethodID m = (*env)->GetStaticMethodID(env, string, "valueOf", "(Ljava/lang/Object;)Ljava/lang/String;");
    s = (jstring) (*env)->CallStaticObjectMethod(env, string, m, o);
    (*env)->DeleteLocalRef(env, string);
  }
  (*env)->DeleteLocalRef(env, ints);
  (*env)->DeleteLocalRef(env, objs);
  if ((*env)->ExceptionCheck(env) || s == NULL) return;
  const char *c = (*env)->GetStringUTFChars(env, s, NULL);
  put(l, " %s", c);
  (*env)->ReleaseStringUTFChars(env, s, c);
  (*env)->DeleteLocalRef(env, s);
}

static void emit(JNIEnv *env, line *l) {
  /* FindClass resolves through the loader of the class whose native method runs, so under
     Robolectric this is the shadowed android.util.Log. */
  jclass log = (*env)->FindClass(env, "android/util/Log");
  if (log == NULL) return;
  jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
  jstring tag = (*env)->NewStringUTF(env, "ixengine");
  jstring text = (*env)->NewStringUTF(env, l->text);
  (*env)->CallStaticIntMethod(env, log, i, tag, text);
  (*env)->DeleteLocalRef(env, text);
  (*env)->DeleteLocalRef(env, tag);
  (*env)->DeleteLocalRef(env, log);
}

static void log_call(JNIEnv *env, const char *name, jobject a, jobject b) {
  line l = {{0}, 0};
  put(&l, "%s", name);
  if (a != NULL || b != NULL) put_obj(env, &l, a);
  if (b != NULL) put_obj(env, &l, b);
  emit(env, &l);
}

/* Application */
JNIEXPORT void JNICALL JIX(JixApplication, nativeOnCreate)(JNIEnv *env, jobject self) {
  log_call(env, "JixApplication.nativeOnCreate", NULL, NULL);
}
JNIEXPORT void JNICALL JIX(JixApplication, nativeOnLowMemory)(JNIEnv *env, jobject self) {
  log_call(env, "JixApplication.nativeOnLowMemory", NULL, NULL);
}
JNIEXPORT void JNICALL JIX(JixApplication, nativeOnTrimMemory)(JNIEnv *env, jobject self, jint level) {
  line l = {{0}, 0};
  put(&l, "JixApplication.nativeOnTrimMemory %d", level);
  emit(env, &l);
}
JNIEXPORT void JNICALL JIX(JixApplication, nativeOnTerminate)(JNIEnv *env, jobject self) {
  log_call(env, "JixApplication.nativeOnTerminate", NULL, NULL);
}

/* Notes, threads, device events */
JNIEXPORT void JNICALL JIX(EventManager, nativePostIxNote)(JNIEnv *env, jclass cls, jstring name, jobject data) {
  log_call(env, "note", name, data);
}
JNIEXPORT void JNICALL JIX(Core, nativeFireThermalEventCallbacks)(JNIEnv *env, jclass cls, jint event) {
  line l = {{0}, 0};
  put(&l, "Core.nativeFireThermalEventCallbacks %d", event);
  emit(env, &l);
}
JNIEXPORT void JNICALL JIX(NativeThread, nativeThreadProc)(JNIEnv *env, jclass cls, jlong proc, jlong data) {
  line l = {{0}, 0};
  put(&l, "NativeThread.nativeThreadProc %lld %lld", (long long) proc, (long long) data);
  emit(env, &l);
}
JNIEXPORT void JNICALL JIX(LocaleChangedReceiver, nativeOnLocaleChanged)(JNIEnv *env, jclass cls, jstring tag) {
  log_call(env, "LocaleChangedReceiver.nativeOnLocaleChanged", tag, NULL);
}
JNIEXPORT void JNICALL JIX(ConnectivityReceiver, nativeOnConnectivityChanged)(JNIEnv *env, jclass cls, jstring type) {
  log_call(env, "ConnectivityReceiver.nativeOnConnectivityChanged", type, NULL);
}

/* Activity lifecycle, surface and input */
#define DELEGATE_CALL(name) \
  JNIEXPORT void JNICALL JIX(ActivityDelegate, name)(JNIEnv *env, jclass cls) { \
    log_call(env, "ActivityDelegate." #name, NULL, NULL); \
  }
DELEGATE_CALL(nativeOnCreate)
DELEGATE_CALL(nativeOnStart)
DELEGATE_CALL(nativeOnRestart)
DELEGATE_CALL(nativeOnResume)
DELEGATE_CALL(nativeOnPause)
DELEGATE_CALL(nativeOnStop)
DELEGATE_CALL(nativeOnSurfaceDestroyed)
DELEGATE_CALL(nativeOnBackPressed)

JNIEXPORT void JNICALL JIX(ActivityDelegate, nativeAppStart)(JNIEnv *env, jclass cls, jobject options) {
  log_call(env, "ActivityDelegate.nativeAppStart", options, NULL);
}
JNIEXPORT void JNICALL JIX(ActivityDelegate, nativeOnSurfaceCreated)(JNIEnv *env, jclass cls, jobject surface) {
  log_call(env, "ActivityDelegate.nativeOnSurfaceCreated", NULL, NULL);
}
JNIEXPORT void JNICALL JIX(ActivityDelegate, nativeOnSurfaceChanged)(JNIEnv *env, jclass cls, jobject surface,
    jint format, jint width, jint height) {
  line l = {{0}, 0};
  put(&l, "ActivityDelegate.nativeOnSurfaceChanged %d %d %d", format, width, height);
  emit(env, &l);
}
JNIEXPORT void JNICALL JIX(ActivityDelegate, nativeOnIntentExtraData)(JNIEnv *env, jclass cls, jobject data) {
  log_call(env, "ActivityDelegate.nativeOnIntentExtraData", data, NULL);
}
JNIEXPORT void JNICALL JIX(ActivityDelegate, nativeOnActivityResult)(JNIEnv *env, jclass cls, jint request, jint result) {
  line l = {{0}, 0};
  put(&l, "ActivityDelegate.nativeOnActivityResult %d %d", request, result);
  emit(env, &l);
}
JNIEXPORT void JNICALL JIX(ActivityDelegate, nativeOnRequestPermissionsResult)(JNIEnv *env, jclass cls, jint request,
    jobjectArray permissions, jintArray results) {
  line l = {{0}, 0};
  put(&l, "ActivityDelegate.nativeOnRequestPermissionsResult %d", request);
  put_obj(env, &l, permissions);
  put_obj(env, &l, results);
  emit(env, &l);
}
JNIEXPORT void JNICALL JIX(InputDispatcher, nativeOnTouch)(JNIEnv *env, jclass cls, jint action, jint pointer,
    jfloat x, jfloat y) {
  line l = {{0}, 0};
  put(&l, "InputDispatcher.nativeOnTouch %d %d %.1f %.1f", action, pointer, x, y);
  emit(env, &l);
}
JNIEXPORT jboolean JNICALL JIX(InputDispatcher, nativeOnTwoFingerDoubleTap)(JNIEnv *env, jclass cls, jfloat x, jfloat y) {
  line l = {{0}, 0};
  put(&l, "InputDispatcher.nativeOnTwoFingerDoubleTap %.1f %.1f", x, y);
  emit(env, &l);
  return JNI_TRUE;
}
JNIEXPORT jboolean JNICALL JIX(SwipeDetector, nativeOnSwipe)(JNIEnv *env, jobject self, jfloat startX, jfloat startY,
    jfloat x, jfloat y, jint direction, jlong ms) {
  line l = {{0}, 0};
  put(&l, "SwipeDetector.nativeOnSwipe %.1f %.1f %.1f %.1f %d %lld", startX, startY, x, y, direction, (long long) ms);
  emit(env, &l);
  return JNI_TRUE;
}

/* Crash reporter */
#define CRASH_DATA(name) \
  JNIEXPORT void JNICALL REPORT(CrashReporter, name)(JNIEnv *env, jclass cls, jstring key, jstring value) { \
    log_call(env, "CrashReporter." #name, key, value); \
  }
CRASH_DATA(nativeSetCrashData)
CRASH_DATA(nativeAppendCrashData)
CRASH_DATA(nativeCheckpoint)
JNIEXPORT void JNICALL REPORT(CrashReporter, nativeMarkAppStart)(JNIEnv *env, jclass cls) {
  log_call(env, "CrashReporter.nativeMarkAppStart", NULL, NULL);
}
JNIEXPORT void JNICALL REPORT(CrashReporter, nativeMarkAppEnd)(JNIEnv *env, jclass cls) {
  log_call(env, "CrashReporter.nativeMarkAppEnd", NULL, NULL);
}

/* Web view texture */
JNIEXPORT void JNICALL Java_com_mz_jix_web_WebView_nativeOnTextureUpdated(JNIEnv *env, jobject self, jobject bitmap) {
  jclass cls = (*env)->GetObjectClass(env, bitmap);
  jint width = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getWidth", "()I"));
  jint height = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getHeight", "()I"));
  (*env)->DeleteLocalRef(env, cls);
  line l = {{0}, 0};
  put(&l, "WebView.nativeOnTextureUpdated %dx%d", width, height);
  emit(env, &l);
}
