/*
 * Stand-in for the native game libgame.so (Cocos2d-x C++ game): the JNI natives declared in
 * com.lannoria.platform.LannoRiaPlatformJNI (onLoginBack, onPayBack, onEvent, all static).
 *
 * Every call is printed to stdout (one line, flushed) and, when a log file is named, appended to it:
 *   libgame: onLoginBack code=<int> json=<string>
 *   libgame: onPayBack code=<int> json=<string>
 *   libgame: onEvent type=<int> value=<string> ret=<string>
 * A null string is written as (null). The log file comes from the Java system property "game.log",
 * else from the environment variable GAME_LOG.
 *
 * onEvent answers as the game does: type 101 returns the game's pay sign key (system property
 * "game.pay_sign", else env GAME_PAY_SIGN, else the key compiled in as GAME_PAY_SIGN_DEFAULT);
 * any other type (e.g. 103, a web page's android protocol url) is taken note of and returns "".
 *
 * Build: gcc -shared -fPIC -O2 -I$JAVA_HOME/include -I$JAVA_HOME/include/linux -o libgame.so game.c
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#ifndef GAME_PAY_SIGN_DEFAULT
#define GAME_PAY_SIGN_DEFAULT "lannoria-game-pay-sign"
#endif

static pthread_mutex_t log_lock = PTHREAD_MUTEX_INITIALIZER;

/* Value of Java system property `prop`, else of env `var`, else NULL. Caller frees. */
static char *setting(JNIEnv *env, const char *prop, const char *var)
{
	char *value = NULL;
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty",
			"(Ljava/lang/String;)Ljava/lang/String;");
	jstring key = (*env)->NewStringUTF(env, prop);
	jstring result = (jstring) (*env)->CallStaticObjectMethod(env, system, get, key);
	if (result != NULL) {
		const char *chars = (*env)->GetStringUTFChars(env, result, NULL);
		value = strdup(chars);
		(*env)->ReleaseStringUTFChars(env, result, chars);
		(*env)->DeleteLocalRef(env, result);
	}
	(*env)->DeleteLocalRef(env, key);
	(*env)->DeleteLocalRef(env, system);
	if (value == NULL && getenv(var) != NULL)
		value = strdup(getenv(var));
	return value;
}

/* UTF-8 copy of a Java string ("(null)" for null). Caller frees. */
static char *utf(JNIEnv *env, jstring s)
{
	const char *chars;
	char *copy;
	if (s == NULL)
		return strdup("(null)");
	chars = (*env)->GetStringUTFChars(env, s, NULL);
	copy = strdup(chars);
	(*env)->ReleaseStringUTFChars(env, s, chars);
	return copy;
}

/* Prints one line to stdout and appends it to the log file, if one is named. */
static void log_line(JNIEnv *env, const char *line)
{
	char *path = setting(env, "game.log", "GAME_LOG");
	pthread_mutex_lock(&log_lock);
	printf("%s\n", line);
	fflush(stdout);
	if (path != NULL && path[0] != '\0') {
		FILE *f = fopen(path, "a");
		if (f != NULL) {
			fprintf(f, "%s\n", line);
			fclose(f);
		} else {
			fprintf(stderr, "libgame: cannot append to %s\n", path);
		}
	}
	pthread_mutex_unlock(&log_lock);
	free(path);
}

/* Formats one line and logs it. */
static void log_call(JNIEnv *env, const char *fmt, ...)
{
	va_list args;
	int size;
	char *line;
	va_start(args, fmt);
	size = vsnprintf(NULL, 0, fmt, args) + 1;
	va_end(args);
	line = malloc(size);
	va_start(args, fmt);
	vsnprintf(line, size, fmt, args);
	va_end(args);
	log_line(env, line);
	free(line);
}

JNIEXPORT void JNICALL
Java_com_lannoria_platform_LannoRiaPlatformJNI_onLoginBack(JNIEnv *env, jclass clazz, jint code, jstring result)
{
	char *json = utf(env, result);
	log_call(env, "libgame: onLoginBack code=%d json=%s", code, json);
	free(json);
}

JNIEXPORT void JNICALL
Java_com_lannoria_platform_LannoRiaPlatformJNI_onPayBack(JNIEnv *env, jclass clazz, jint code, jstring result)
{
	char *json = utf(env, result);
	log_call(env, "libgame: onPayBack code=%d json=%s", code, json);
	free(json);
}

JNIEXPORT jstring JNICALL
Java_com_lannoria_platform_LannoRiaPlatformJNI_onEvent(JNIEnv *env, jclass clazz, jint type, jstring result)
{
	char *value = utf(env, result);
	char *ret = NULL;
	jstring answer;
	if (type == 101) {
		ret = setting(env, "game.pay_sign", "GAME_PAY_SIGN");
		if (ret == NULL)
			ret = strdup(GAME_PAY_SIGN_DEFAULT);
	} else {
		ret = strdup("");
	}
	log_call(env, "libgame: onEvent type=%d value=%s ret=%s", type, value, ret);
	answer = (*env)->NewStringUTF(env, ret);
	free(value);
	free(ret);
	return answer;
}
