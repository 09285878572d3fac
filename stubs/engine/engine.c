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

/* Keyboard */
#define KB(name) JIX(KeyboardManager, name)
JNIEXPORT void JNICALL KB(nativeTextDidChange)(JNIEnv *env, jclass cls, jstring text, jint length) {
  line l = {{0}, 0};
  put(&l, "KeyboardManager.nativeTextDidChange");
  put_obj(env, &l, text);
  put(&l, " %d", length);
  emit(env, &l);
}
/* Every edit is accepted. */
JNIEXPORT jboolean JNICALL KB(nativeUpdateKeyboardResult)(JNIEnv *env, jclass cls, jstring update, jstring source,
    jint start, jint end) {
  line l = {{0}, 0};
  put(&l, "KeyboardManager.nativeUpdateKeyboardResult");
  put_obj(env, &l, update);
  put_obj(env, &l, source);
  put(&l, " %d %d", start, end);
  emit(env, &l);
  return JNI_TRUE;
}
JNIEXPORT jboolean JNICALL KB(nativeAllowShowSuggestions)(JNIEnv *env, jclass cls) {
  log_call(env, "KeyboardManager.nativeAllowShowSuggestions", NULL, NULL);
  return JNI_FALSE;
}
JNIEXPORT void JNICALL KB(nativeSetKeyboardResult)(JNIEnv *env, jclass cls, jstring text, jint button) {
  line l = {{0}, 0};
  put(&l, "KeyboardManager.nativeSetKeyboardResult");
  put_obj(env, &l, text);
  put(&l, " %d", button);
  emit(env, &l);
}
JNIEXPORT void JNICALL KB(nativeRefreshTextPosition)(JNIEnv *env, jclass cls) {
  log_call(env, "KeyboardManager.nativeRefreshTextPosition", NULL, NULL);
}
JNIEXPORT jint JNICALL KB(nativeNumberOfCustomEmojis)(JNIEnv *env, jclass cls) {
  log_call(env, "KeyboardManager.nativeNumberOfCustomEmojis", NULL, NULL);
  return 3;
}
JNIEXPORT jint JNICALL KB(nativeNumberOfWordsToFetch)(JNIEnv *env, jclass cls) {
  log_call(env, "KeyboardManager.nativeNumberOfWordsToFetch", NULL, NULL);
  return 2;
}
/* The last n space-separated words of text. */
JNIEXPORT jstring JNICALL KB(nativeGetLastWords)(JNIEnv *env, jclass cls, jstring text, jint n) {
  const char *t = (*env)->GetStringUTFChars(env, text, NULL);
  const char *from = t + strlen(t);
  int words = 0;
  while (from > t && words < n) {
    --from;
    if (*from == ' ' && from[1] != ' ' && from[1] != '\0' && ++words == n) { ++from; break; }
  }
  jstring result = (*env)->NewStringUTF(env, from);
  (*env)->ReleaseStringUTFChars(env, text, t);
  return result;
}
/* The stand-in knows no words: a word that is itself an emoji code ("u+1f600", "u+1f468___u+200d")
   is suggested as that emoji, in the engine's upper-case form. */
JNIEXPORT void JNICALL KB(nativeFetchCustomEmojis)(JNIEnv *env, jclass cls, jstring text, jobjectArray infos) {
  log_call(env, "KeyboardManager.nativeFetchCustomEmojis", text, NULL);
  const char *t = (*env)->GetStringUTFChars(env, text, NULL);
  char word[256];
  int filled = 0, index = 0;
  jsize count = (*env)->GetArrayLength(env, infos);
  for (const char *p = t; *p && filled < count; ++index) {
    while (*p == ' ') ++p;
    size_t len = strcspn(p, " ");
    if (len == 0) break;
    if (len < sizeof word && strncmp(p, "u+", 2) == 0) {
      char emoji[256];
      memcpy(word, p, len);
      word[len] = '\0';
      for (size_t i = 0; i <= len; ++i) emoji[i] = (word[i] >= 'a' && word[i] <= 'z') ? word[i] - 32 : word[i];
      jobject info = (*env)->GetObjectArrayElement(env, infos, filled++);
      jclass ic = (*env)->GetObjectClass(env, info);
      jstring w = (*env)->NewStringUTF(env, word), e = (*env)->NewStringUTF(env, emoji);
      (*env)->CallVoidMethod(env, info, (*env)->GetMethodID(env, ic, "setWord", "(Ljava/lang/String;)V"), w);
      (*env)->CallVoidMethod(env, info, (*env)->GetMethodID(env, ic, "setEmoji", "(Ljava/lang/String;)V"), e);
      (*env)->CallVoidMethod(env, info, (*env)->GetMethodID(env, ic, "setStartIndex", "(I)V"), index);
      (*env)->CallVoidMethod(env, info, (*env)->GetMethodID(env, ic, "setEndIndex", "(I)V"), index);
      (*env)->DeleteLocalRef(env, w);
      (*env)->DeleteLocalRef(env, e);
      (*env)->DeleteLocalRef(env, ic);
      (*env)->DeleteLocalRef(env, info);
    }
    p += len;
  }
  (*env)->ReleaseStringUTFChars(env, text, t);
}
JNIEXPORT void JNICALL KB(nativeLogEmojiWords)(JNIEnv *env, jclass cls, jstring word, jstring newWord,
    jstring lastWord, jstring text) {
  line l = {{0}, 0};
  put(&l, "KeyboardManager.nativeLogEmojiWords");
  put_obj(env, &l, word);
  put_obj(env, &l, newWord);
  put_obj(env, &l, lastWord);
  put_obj(env, &l, text);
  emit(env, &l);
}
JNIEXPORT void JNICALL KB(nativeShowEmojiPalette)(JNIEnv *env, jclass cls, jboolean show) {
  line l = {{0}, 0};
  put(&l, "KeyboardManager.nativeShowEmojiPalette %d", show);
  emit(env, &l);
}

/* Content: files of the stand-in's own folder, by name */
static FILE *open_content(JNIEnv *env, jstring name) {
  const char *n = (*env)->GetStringUTFChars(env, name, NULL);
  char path[1024];
  snprintf(path, sizeof path, "%s/%s", CONTENT_DIR, n);
  (*env)->ReleaseStringUTFChars(env, name, n);
  return strchr(path + strlen(CONTENT_DIR) + 1, '/') ? NULL : fopen(path, "rb");
}
JNIEXPORT jboolean JNICALL JIX(PlatformText, nativeIsContentAvailable)(JNIEnv *env, jclass cls, jstring name) {
  log_call(env, "PlatformText.nativeIsContentAvailable", name, NULL);
  FILE *f = open_content(env, name);
  if (f) fclose(f);
  return f ? JNI_TRUE : JNI_FALSE;
}
JNIEXPORT jbyteArray JNICALL JIX(PlatformText, nativeLoadContent)(JNIEnv *env, jclass cls, jstring name) {
  log_call(env, "PlatformText.nativeLoadContent", name, NULL);
  FILE *f = open_content(env, name);
  if (!f) return NULL;
  fseek(f, 0, SEEK_END);
  long size = ftell(f);
  fseek(f, 0, SEEK_SET);
  jbyteArray bytes = (*env)->NewByteArray(env, (jsize) size);
  char buffer[65536];
  size_t read, at = 0;
  while ((read = fread(buffer, 1, sizeof buffer, f)) > 0) {
    (*env)->SetByteArrayRegion(env, bytes, (jsize) at, (jsize) read, (const jbyte *) buffer);
    at += read;
  }
  fclose(f);
  return bytes;
}
