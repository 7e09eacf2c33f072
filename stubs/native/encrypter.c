/*
 * Stand-in for the app's native encrypter (libencrypter.so), which the repository lacks: the JNI
 * side of com.zentatia.vpai.util.AppServerEncrypter. One reversible scheme keyed by the time stamp
 * (setTimeStamp): a byte is XORed with a keystream from xorshift64*, seeded with the FNV-1a hash
 * of "ts:" and the time stamp; getHash is the FNV-1a hash of the time stamp, ':' and the content,
 * as 16 hex digits. The app-server stand-in (standin.server.AppServer) does the same in Java.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static char timestamp[64] = "0";

static uint64_t fnv1a(const char *a, const char *b, const char *c) {
    uint64_t h = 14695981039346656037ULL;
    const char *parts[3] = {a, b, c};
    for (int p = 0; p < 3; p++) {
        for (const unsigned char *s = (const unsigned char *) parts[p]; s && *s; s++) {
            h ^= *s;
            h *= 1099511628211ULL;
        }
    }
    return h;
}

static void crypt(uint8_t *data, int len) {
    uint64_t x = fnv1a("ts:", timestamp, NULL);
    if (x == 0) x = 1;
    for (int i = 0; i < len; i++) {
        x ^= x >> 12;
        x ^= x << 25;
        x ^= x >> 27;
        data[i] ^= (uint8_t) ((x * 2685821657736338717ULL) >> 56);
    }
}

JNIEXPORT jbyteArray JNICALL Java_com_zentatia_vpai_util_AppServerEncrypter_encrypt(JNIEnv *env, jclass cls, jstring plain) {
    const char *s = (*env)->GetStringUTFChars(env, plain, NULL);
    int len = (int) strlen(s);
    uint8_t *buf = malloc(len > 0 ? len : 1);
    memcpy(buf, s, len);
    (*env)->ReleaseStringUTFChars(env, plain, s);
    crypt(buf, len);
    jbyteArray out = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, out, 0, len, (jbyte *) buf);
    free(buf);
    return out;
}

JNIEXPORT jstring JNICALL Java_com_zentatia_vpai_util_AppServerEncrypter_decrypt(JNIEnv *env, jclass cls, jbyteArray data) {
    int len = (*env)->GetArrayLength(env, data);
    char *buf = malloc(len + 1);
    (*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *) buf);
    crypt((uint8_t *) buf, len);
    buf[len] = 0;
    jstring out = (*env)->NewStringUTF(env, buf);
    free(buf);
    return out;
}

JNIEXPORT jboolean JNICALL Java_com_zentatia_vpai_util_AppServerEncrypter_setTimeStamp(JNIEnv *env, jclass cls, jstring ts) {
    if (ts == NULL) return JNI_FALSE;
    const char *s = (*env)->GetStringUTFChars(env, ts, NULL);
    int ok = strlen(s) < sizeof(timestamp);
    if (ok) strcpy(timestamp, s);
    (*env)->ReleaseStringUTFChars(env, ts, s);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jstring JNICALL Java_com_zentatia_vpai_util_AppServerEncrypter_getHash(JNIEnv *env, jclass cls, jstring content) {
    const char *s = (*env)->GetStringUTFChars(env, content, NULL);
    char hex[17];
    char sep[2] = ":";
    char joined[128];
    snprintf(joined, sizeof(joined), "%s%s", timestamp, sep);
    snprintf(hex, sizeof(hex), "%016llx", (unsigned long long) fnv1a(joined, s, NULL));
    (*env)->ReleaseStringUTFChars(env, content, s);
    return (*env)->NewStringUTF(env, hex);
}
