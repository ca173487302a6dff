/*
 * Stand-in for the game's native engine: the native library that `Main` loads. The real engine
 * can't be had here; this plain stand-in has one function for each `native` method of the Java
 * side. Each prints one line, its name and arguments, through Java's System.out, and returns what
 * the Java side needs to go on.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <pthread.h>

#define FN(cls, name) JNICALL Java_com_pridelin_app_##cls##_##name

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static char *g_registrationID = NULL;

/* Prints one line through System.out, so that Java can capture it. */
static void say(JNIEnv *env, const char *fmt, ...)
{
	char *line = NULL;
	va_list args;
	va_start(args, fmt);
	if (vasprintf(&line, fmt, args) < 0)
	{
		line = NULL;
	}
	va_end(args);
	if (line == NULL)
	{
		return;
	}
	jclass systemClass = (*env)->FindClass(env, "java/lang/System");
	jfieldID outField = (*env)->GetStaticFieldID(env, systemClass, "out", "Ljava/io/PrintStream;");
	jobject out = (*env)->GetStaticObjectField(env, systemClass, outField);
	jclass streamClass = (*env)->GetObjectClass(env, out);
	jmethodID println = (*env)->GetMethodID(env, streamClass, "println", "(Ljava/lang/String;)V");
	jstring text = (*env)->NewStringUTF(env, line);
	(*env)->CallVoidMethod(env, out, println, text);
	(*env)->DeleteLocalRef(env, text);
	(*env)->DeleteLocalRef(env, streamClass);
	(*env)->DeleteLocalRef(env, out);
	(*env)->DeleteLocalRef(env, systemClass);
	free(line);
}

/* A Java string as a C string (to be freed), "null" for null. */
static char *str(JNIEnv *env, jstring s)
{
	if (s == NULL)
	{
		return strdup("null");
	}
	const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
	char *copy = strdup(chars);
	(*env)->ReleaseStringUTFChars(env, s, chars);
	return copy;
}

/* A byte[] as its text, "null" for null. */
static char *bytes(JNIEnv *env, jbyteArray a)
{
	if (a == NULL)
	{
		return strdup("null");
	}
	jsize n = (*env)->GetArrayLength(env, a);
	char *text = malloc(n + 1);
	(*env)->GetByteArrayRegion(env, a, 0, n, (jbyte *)text);
	text[n] = 0;
	return text;
}

/* A String[] as "[a, b]". */
static char *strings(JNIEnv *env, jobjectArray a)
{
	char *buf = NULL;
	size_t size = 0;
	FILE *f = open_memstream(&buf, &size);
	fputc('[', f);
	jsize n = a == NULL ? 0 : (*env)->GetArrayLength(env, a);
	for (jsize i = 0; i < n; i++)
	{
		char *item = str(env, (jstring)(*env)->GetObjectArrayElement(env, a, i));
		fprintf(f, i == 0 ? "%s" : ", %s", item);
		free(item);
	}
	fputc(']', f);
	fclose(f);
	return buf;
}

static const char *b(jboolean v)
{
	return v ? "true" : "false";
}

/* A method with no arguments and no result. */
#define SAY0(cls, name) void FN(cls, name)(JNIEnv *env, jobject self) { say(env, #name "()"); }

/* ---- Main ---- */
SAY0(Main, nativeIAPPostInitialise)
SAY0(Main, nativeOnCreateCallback)
SAY0(Main, nativeIAPRestart)
SAY0(Main, nativeSignInSucceeded)
SAY0(Main, nativeSignOutSucceeded)
SAY0(Main, nativeGotDetailsCallback)

void FN(Main, nativeIAPSetBindingStatus)(JNIEnv *env, jobject self, jboolean connected)
{
	say(env, "nativeIAPSetBindingStatus(%s)", b(connected));
}

void FN(Main, nativeIsAvailable)(JNIEnv *env, jobject self, jboolean available)
{
	say(env, "nativeIsAvailable(%s)", b(available));
}

void FN(Main, nativeAchievementPostResult)(JNIEnv *env, jobject self, jboolean result)
{
	say(env, "nativeAchievementPostResult(%s)", b(result));
}

void FN(Main, nativeSetBatteryStatus)(JNIEnv *env, jobject self, jfloat pct, jboolean usb, jboolean ac)
{
	say(env, "nativeSetBatteryStatus(%g, %s, %s)", pct, b(usb), b(ac));
}

void FN(Main, nativeIAPAddItem)(JNIEnv *env, jobject self, jstring id, jstring currency, jstring price,
	jstring title, jstring description, jboolean subscription, jstring premium)
{
	char *a = str(env, id), *c = str(env, currency), *p = str(env, price), *t = str(env, title);
	char *d = str(env, description), *j = str(env, premium);
	say(env, "nativeIAPAddItem(%s, %s, %s, %s, %s, %s, %s)", a, c, p, t, d, b(subscription), j);
	free(a); free(c); free(p); free(t); free(d); free(j);
}

void FN(Main, nativeIAPEditItem)(JNIEnv *env, jobject self, jstring id, jboolean subscription, jstring premium)
{
	char *a = str(env, id), *j = str(env, premium);
	say(env, "nativeIAPEditItem(%s, %s, %s)", a, b(subscription), j);
	free(a); free(j);
}

void FN(Main, nativeIAPPurchaseCompleted)(JNIEnv *env, jobject self, jboolean success, jstring token)
{
	char *t = str(env, token);
	say(env, "nativeIAPPurchaseCompleted(%s, %s)", b(success), t);
	free(t);
}

/* The engine's product list. */
jobject FN(Main, nativeIAPCreateProductList)(JNIEnv *env, jobject self)
{
	say(env, "nativeIAPCreateProductList()");
	jclass listClass = (*env)->FindClass(env, "java/util/ArrayList");
	jobject list = (*env)->NewObject(env, listClass, (*env)->GetMethodID(env, listClass, "<init>", "()V"));
	jmethodID add = (*env)->GetMethodID(env, listClass, "add", "(Ljava/lang/Object;)Z");
	const char *products[] = { "coins_100", "coins_500" };
	for (int i = 0; i < 2; i++)
	{
		jstring id = (*env)->NewStringUTF(env, products[i]);
		(*env)->CallBooleanMethod(env, list, add, id);
		(*env)->DeleteLocalRef(env, id);
	}
	return list;
}

/* ---- GERenderer ---- */
SAY0(GERenderer, nativeBackPressed)
SAY0(GERenderer, nativeClearFingerInput)
SAY0(GERenderer, nativeRestoreGL)
SAY0(GERenderer, nativePurgeGL)
SAY0(GERenderer, nativeRender)
SAY0(GERenderer, nativeDone)
SAY0(GERenderer, nativePause)
SAY0(GERenderer, nativeHandleKeyboard)

void FN(GERenderer, nativeOnInput)(JNIEnv *env, jobject self, jint cmd, jint button, jfloat x, jfloat y, jfloat pressure)
{
	say(env, "nativeOnInput(%d, %d, %g, %g, %g)", cmd, button, x, y, pressure);
}

void FN(GERenderer, nativeSetKeyboardText)(JNIEnv *env, jobject self, jstring text, jboolean manual, jboolean cancel)
{
	char *t = str(env, text);
	say(env, "nativeSetKeyboardText(%s, %s, %s)", t, b(manual), b(cancel));
	free(t);
}

void FN(GERenderer, nativeSetDeviceID)(JNIEnv *env, jobject self, jstring id, jstring model)
{
	char *i = str(env, id), *m = str(env, model);
	say(env, "nativeSetDeviceID(%s, %s)", i, m);
	free(i); free(m);
}

/* The font asset that text is drawn with. */
jstring FN(GERenderer, nativeGetFontName)(JNIEnv *env, jobject self)
{
	say(env, "nativeGetFontName()");
	return (*env)->NewStringUTF(env, "fonts/GameFont.ttf");
}

void FN(GERenderer, nativeInit)(JNIEnv *env, jobject self, jstring locale, jint w, jint h)
{
	char *l = str(env, locale);
	say(env, "nativeInit(%s, %d, %d)", l, w, h);
	free(l);
}

void FN(GERenderer, nativeResize)(JNIEnv *env, jobject self, jint w, jint h)
{
	say(env, "nativeResize(%d, %d)", w, h);
}

void FN(GERenderer, nativeSetExternalStorageState)(JNIEnv *env, jobject self, jboolean available, jboolean writable)
{
	say(env, "nativeSetExternalStorageState(%s, %s)", b(available), b(writable));
}

/* ---- TTAudioThread ---- */

/* Fills the buffer with silence. */
void FN(TTAudioThread, JAudioUpdate)(JNIEnv *env, jobject self, jbyteArray music, jint length)
{
	jsize n = (*env)->GetArrayLength(env, music);
	say(env, "JAudioUpdate(%d, %d)", n, length);
	jbyte *data = (*env)->GetByteArrayElements(env, music, NULL);
	memset(data, 0, length < n ? length : n);
	(*env)->ReleaseByteArrayElements(env, music, data, 0);
}

/* ---- NetworkManager ---- */

/* The current GMT date in RFC 1123 form. */
jstring FN(NetworkManager, nativeHttpsRequestGetDate)(JNIEnv *env, jobject self, jint id)
{
	char date[64];
	time_t now = time(NULL);
	struct tm gmt;
	gmtime_r(&now, &gmt);
	strftime(date, sizeof(date), "%a, %d %b %Y %H:%M:%S GMT", &gmt);
	say(env, "nativeHttpsRequestGetDate(%d)", id);
	return (*env)->NewStringUTF(env, date);
}

/* An authorization value made from the request id. */
jstring FN(NetworkManager, nativeHttpsRequestGetAuthorization)(JNIEnv *env, jobject self, jint id)
{
	char value[64];
	snprintf(value, sizeof(value), "GE request %d", id);
	say(env, "nativeHttpsRequestGetAuthorization(%d)", id);
	return (*env)->NewStringUTF(env, value);
}

void FN(NetworkManager, nativeHttpRequestCompleted)(JNIEnv *env, jobject self, jint id, jboolean success, jbyteArray data)
{
	char *body = bytes(env, data);
	say(env, "nativeHttpRequestCompleted(%d, %s, %s)", id, b(success), body);
	free(body);
}

void FN(NetworkManager, nativeUpdateNetworkState)(JNIEnv *env, jobject self, jint bits)
{
	say(env, "nativeUpdateNetworkState(%d)", bits);
}

/* ---- ViewManager ---- */
SAY0(ViewManager, nativeContactPickerCancelled)

void FN(ViewManager, nativeContactSelected)(JNIEnv *env, jobject self, jobjectArray emails, jobjectArray phones)
{
	char *e = strings(env, emails), *p = strings(env, phones);
	say(env, "nativeContactSelected(%s, %s)", e, p);
	free(e); free(p);
}

/* ---- FacebookManager ---- */
SAY0(FacebookManager, nativeConfirmFacebookLogin)
SAY0(FacebookManager, nativeConfirmFacebookLogout)
SAY0(FacebookManager, nativeFacebookLoginFailed)
SAY0(FacebookManager, nativeCancelFriendSelection)

void FN(FacebookManager, nativeSetUserDetails)(JNIEnv *env, jobject self, jstring email, jstring name, jstring id)
{
	char *e = str(env, email), *n = str(env, name), *i = str(env, id);
	say(env, "nativeSetUserDetails(%s, %s, %s)", e, n, i);
	free(e); free(n); free(i);
}

void FN(FacebookManager, nativeFriendSelected)(JNIEnv *env, jobject self, jstring name, jstring id)
{
	char *n = str(env, name), *i = str(env, id);
	say(env, "nativeFriendSelected(%s, %s)", n, i);
	free(n); free(i);
}

/* The game's Facebook app id (a static method: the second argument is the class). */
jstring FN(FacebookManager, nativeGetFacebookAppID)(JNIEnv *env, jclass cls)
{
	say(env, "nativeGetFacebookAppID()");
	return (*env)->NewStringUTF(env, "100000000000001");
}

/* ---- GCM ---- */
void FN(GCM_GoogleCloudMessagingIntentService, nativePushNotification)(JNIEnv *env, jobject self, jint badge, jint type, jstring message, jstring args)
{
	char *m = str(env, message), *a = str(env, args);
	say(env, "nativePushNotification(%d, %d, %s, %s)", badge, type, m, a);
	free(m); free(a);
}

/* The registration id that the engine last stored, null before. */
jstring FN(GCM_GoogleCloudMessagingManager, nativeGetRegistrationID)(JNIEnv *env, jobject self)
{
	say(env, "nativeGetRegistrationID()");
	pthread_mutex_lock(&g_lock);
	jstring id = g_registrationID == NULL ? NULL : (*env)->NewStringUTF(env, g_registrationID);
	pthread_mutex_unlock(&g_lock);
	return id;
}

void FN(GCM_GoogleCloudMessagingManager, nativeSetRegistrationID)(JNIEnv *env, jobject self, jstring id)
{
	char *i = str(env, id);
	say(env, "nativeSetRegistrationID(%s)", i);
	pthread_mutex_lock(&g_lock);
	free(g_registrationID);
	g_registrationID = id == NULL ? NULL : i;
	pthread_mutex_unlock(&g_lock);
	if (id == NULL)
	{
		free(i);
	}
}
