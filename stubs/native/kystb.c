/*
 * Stand-in for the native analytics library kystb, which com.cyrelio.jni.JNITools loads and which
 * cannot be had here. KYinit opens (appends to) kystb.log in the log directory it is given (its
 * fifth argument); every function writes what it received as one tab-separated line there (its
 * name, then the flag, the key string and the value string, or its own arguments) and returns 0.
 * KYuninit writes its line and closes the log. Nothing is sent anywhere.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>

static FILE *logFile;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* Writes name, then each string (null as "null"), tab-separated, as one line. */
static void writeLine(JNIEnv *env, const char *name, const char *flag, int n, jstring *s)
{
	int i;
	pthread_mutex_lock(&lock);
	if (logFile != NULL) {
		fputs(name, logFile);
		if (flag != NULL)
			fprintf(logFile, "\t%s", flag);
		for (i = 0; i < n; i++) {
			const char *c = s[i] == NULL ? NULL : (*env)->GetStringUTFChars(env, s[i], NULL);
			fprintf(logFile, "\t%s", c == NULL ? "null" : c);
			if (c != NULL)
				(*env)->ReleaseStringUTFChars(env, s[i], c);
		}
		fputc('\n', logFile);
		fflush(logFile);
	}
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_com_cyrelio_jni_JNITools_KYinit(JNIEnv *env, jobject self,
		jstring appId, jstring key, jstring ver, jstring channel, jstring udid, jint network,
		jstring phoneinfo, jstring osinfo, jstring encrypt)
{
	char path[4096], net[16];
	const char *dir = udid == NULL ? NULL : (*env)->GetStringUTFChars(env, udid, NULL);
	jstring s[] = { appId, key, ver, channel, udid, phoneinfo, osinfo, encrypt };
	snprintf(path, sizeof path, "%s/kystb.log", dir == NULL ? "." : dir);
	if (dir != NULL)
		(*env)->ReleaseStringUTFChars(env, udid, dir);
	pthread_mutex_lock(&lock);
	if (logFile != NULL)
		fclose(logFile);
	logFile = fopen(path, "a");
	pthread_mutex_unlock(&lock);
	snprintf(net, sizeof net, "%d", (int) network);
	writeLine(env, "KYinit", net, 8, s);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_cyrelio_jni_JNITools_KYuninit(JNIEnv *env, jobject self)
{
	writeLine(env, "KYuninit", NULL, 0, NULL);
	pthread_mutex_lock(&lock);
	if (logFile != NULL)
		fclose(logFile);
	logFile = NULL;
	pthread_mutex_unlock(&lock);
	return 0;
}

#define USER(name) \
JNIEXPORT jint JNICALL Java_com_cyrelio_jni_JNITools_##name(JNIEnv *env, jobject self, jstring id) \
{ \
	writeLine(env, #name, NULL, 1, &id); \
	return 0; \
}

USER(KYuserSingIn)
USER(KYuserSingOut)

/* The map-based calls: (flag, key string, value string). */
#define EVENT(name) \
JNIEXPORT jint JNICALL Java_com_cyrelio_jni_JNITools_##name(JNIEnv *env, jobject self, jint flag, \
		jstring keys, jstring values) \
{ \
	char f[16]; \
	jstring s[] = { keys, values }; \
	snprintf(f, sizeof f, "%d", (int) flag); \
	writeLine(env, #name, f, 2, s); \
	return 0; \
}

EVENT(KYtrackPageBegin)
EVENT(KYtrackPageEnd)
EVENT(KYtrackCustomBegin)
EVENT(KYtrackCustom)
EVENT(KYtrackCustomEnd)
EVENT(KYtrackTopic)
EVENT(KYtrackAd)
EVENT(KYtrackButton)
EVENT(KYtrackSearch)
EVENT(KYNetwork)
EVENT(KYplayStart)
EVENT(KYplayEnd)
EVENT(KYplayPause)
EVENT(KYplayResume)
EVENT(KYplayBufStart)
EVENT(KYplayBufEnd)
