/*
 * KeyStore: native side of com.talmelia.hospital.util.JniUtil.
 *
 * LocalAESkey returns the app's local AES key (32 hex characters = 16 bytes; CryptoUtil uses it
 * as key and IV). It is this project's own key, shared with the stand-in server in
 * stubs/scheme/service, which uses the same value.
 *
 * Put/GetServerAESkey and Put/GetServerAESiv keep the session key and IV that Login hands out,
 * in memory for the life of the process. Get returns null before any Put; Put returns the value
 * stored. The Context argument is not used (it may be null).
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

static const char *LOCAL_AES_KEY = "5a3c9e17b2d4f6081a2b3c4d5e6f7081";

static char *server_key = NULL;
static char *server_iv = NULL;
static pthread_mutex_t store_lock = PTHREAD_MUTEX_INITIALIZER;

/* Replaces *slot with a copy of value (NULL clears it) and returns value. */
static jstring put_value(JNIEnv *env, char **slot, jstring value)
{
    char *copy = NULL;
    if (value != NULL) {
        const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
        if (chars == NULL) {
            return NULL;
        }
        copy = strdup(chars);
        (*env)->ReleaseStringUTFChars(env, value, chars);
    }
    pthread_mutex_lock(&store_lock);
    free(*slot);
    *slot = copy;
    pthread_mutex_unlock(&store_lock);
    return value;
}

static jstring get_value(JNIEnv *env, char **slot)
{
    jstring result = NULL;
    pthread_mutex_lock(&store_lock);
    if (*slot != NULL) {
        result = (*env)->NewStringUTF(env, *slot);
    }
    pthread_mutex_unlock(&store_lock);
    return result;
}

JNIEXPORT jstring JNICALL
Java_com_talmelia_hospital_util_JniUtil_LocalAESkey(JNIEnv *env, jclass clazz, jobject context)
{
    return (*env)->NewStringUTF(env, LOCAL_AES_KEY);
}

JNIEXPORT jstring JNICALL
Java_com_talmelia_hospital_util_JniUtil_GetServerAESkey(JNIEnv *env, jclass clazz, jobject context)
{
    return get_value(env, &server_key);
}

JNIEXPORT jstring JNICALL
Java_com_talmelia_hospital_util_JniUtil_PutServerAESkey(JNIEnv *env, jclass clazz, jobject context, jstring aeskey)
{
    return put_value(env, &server_key, aeskey);
}

JNIEXPORT jstring JNICALL
Java_com_talmelia_hospital_util_JniUtil_GetServerAESiv(JNIEnv *env, jclass clazz, jobject context)
{
    return get_value(env, &server_iv);
}

JNIEXPORT jstring JNICALL
Java_com_talmelia_hospital_util_JniUtil_PutServerAESiv(JNIEnv *env, jclass clazz, jobject context, jstring aesiv)
{
    return put_value(env, &server_iv, aesiv);
}
