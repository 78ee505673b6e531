/*
 * Stand-in for the beacon SDK's native library valtenor_sdk, whose source is not part of the project.
 * Only the natives the Java code calls are here, with plain working bodies:
 * - nativeMagic reads the Eddystone frames (UID, URL, TLM) from the service data of a raw advertisement
 *   into the ad data map the Java parser makes (BC_AD_DATA_* keys, string values), else returns null.
 *   The vendor's own frames are not decoded and knownIds is not used.
 * - nativeStartRunning / nativeStopRunning do nothing.
 * - nativeEncrypt / nativeDecrypt return a copy of their input: NO encryption, the stored token is plain.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static void put(JNIEnv *env, jobject map, const char *key, const char *value) {
    jclass cls = (*env)->GetObjectClass(env, map);
    jmethodID m = (*env)->GetMethodID(env, cls, "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
    (*env)->CallObjectMethod(env, map, m, (*env)->NewStringUTF(env, key), (*env)->NewStringUTF(env, value));
}

static const char *SCHEMES[] = {"http://www.", "https://www.", "http://", "https://"};
static const char *EXPANSIONS[] = {".com/", ".org/", ".edu/", ".net/", ".info/", ".biz/", ".gov/",
                                   ".com", ".org", ".edu", ".net", ".info", ".biz", ".gov"};

JNIEXPORT jobject JNICALL Java_com_valtenor_sdk_ValteNorSDKService_nativeMagic(JNIEnv *env, jclass c, jobject rawBytes, jobject knownIds) {
    jsize n = (*env)->GetArrayLength(env, rawBytes);
    unsigned char b[256];
    if (n > (jsize) sizeof b) n = sizeof b;
    (*env)->GetByteArrayRegion(env, rawBytes, 0, n, (jbyte *) b);
    for (int i = 0; i + 1 < n && b[i] != 0; i += b[i] + 1) {
        int len = b[i], end = i + 1 + len;
        /* service data (0x16) of the Eddystone UUID 0xFEAA, little endian, then the frame type */
        if (end > n || len < 4 || b[i + 1] != 0x16 || b[i + 2] != 0xAA || b[i + 3] != 0xFE) continue;
        unsigned char *f = b + i + 4;
        int flen = len - 3;
        char text[128];
        jclass cls = (*env)->FindClass(env, "java/util/HashMap");
        jobject map = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
        if (f[0] == 0x00 && flen >= 18) {
            for (int k = 0; k < 16; k++) sprintf(text + 2 * k, "%02X", f[2 + k]);
            put(env, map, "BC_AD_DATA_TYPE_KEY", "BC_AD_DATA_TYPE_EDDYSTONE_UID_KEY");
            put(env, map, "BC_AD_DATA_EDDYSTONE_UID_STRING_KEY", text);
        } else if (f[0] == 0x10 && flen >= 3 && f[2] < 4) {
            strcpy(text, SCHEMES[f[2]]);
            for (int k = 3; k < flen && strlen(text) < 100; k++) {
                if (f[k] < 14) strcat(text, EXPANSIONS[f[k]]);
                else strncat(text, (char *) f + k, 1);
            }
            put(env, map, "BC_AD_DATA_TYPE_KEY", "BC_AD_DATA_TYPE_EDDYSTONE_URL_KEY");
            put(env, map, "BC_AD_DATA_EDDYSTONE_URL_STRING_KEY", text);
        } else if (f[0] == 0x20 && flen >= 14) {
            /* uptime: deciseconds since power-up, big endian, at bytes 10..13 */
            snprintf(text, sizeof text, "%lu", ((unsigned long) f[10] << 24 | f[11] << 16 | f[12] << 8 | f[13]) / 10);
            put(env, map, "BC_AD_DATA_TYPE_KEY", "BC_AD_DATA_TYPE_EDDYSTONE_TEL_KEY");
            put(env, map, "BC_AD_DATA_UPTIME_KEY", text);
        } else {
            return NULL;
        }
        return map;
    }
    return NULL;
}

JNIEXPORT void JNICALL Java_com_valtenor_sdk_ValteNorSDKService_nativeStartRunning(JNIEnv *env, jobject self) {
}

JNIEXPORT void JNICALL Java_com_valtenor_sdk_ValteNorSDKService_nativeStopRunning(JNIEnv *env, jobject self) {
}

static jbyteArray copy(JNIEnv *env, jbyteArray data) {
    jsize n = (*env)->GetArrayLength(env, data);
    jbyteArray out = (*env)->NewByteArray(env, n);
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    (*env)->SetByteArrayRegion(env, out, 0, n, bytes);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    return out;
}

JNIEXPORT jbyteArray JNICALL Java_com_valtenor_sdk_SecurityUtils_nativeEncrypt(JNIEnv *env, jclass c, jbyteArray data) {
    return copy(env, data);
}

JNIEXPORT jbyteArray JNICALL Java_com_valtenor_sdk_SecurityUtils_nativeDecrypt(JNIEnv *env, jclass c, jbyteArray data) {
    return copy(env, data);
}
