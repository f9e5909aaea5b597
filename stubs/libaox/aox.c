/*
 * Stand-in for libaox, the app's native VPN core (a device-level engine, not rebuilt here): the JNI
 * functions that the Kotlin files declare, and nothing else. It keeps the state its callers read,
 * owns the tun descriptor it is given, and logs each call through android.util.Log (tag "aox").
 */
#include <jni.h>
#include <fcntl.h>
#include <stdio.h>
#include <unistd.h>

static int tun_fd = -1;

static void log_i(JNIEnv *env, const char *message) {
    jclass log = (*env)->FindClass(env, "android/util/Log");
    if (log == NULL) {
        (*env)->ExceptionClear(env);
        return;
    }
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "aox"),
                                (*env)->NewStringUTF(env, message));
}

static void log_fd(JNIEnv *env, const char *format, int fd) {
    char message[128];
    snprintf(message, sizeof message, format, fd);
    log_i(env, message);
}

static void pass_device_id(JNIEnv *env, const char *caller, jstring id) {
    const char *chars = (*env)->GetStringUTFChars(env, id, NULL);
    char message[256];
    snprintf(message, sizeof message, "%s.passDeviceId: %s", caller, chars);
    (*env)->ReleaseStringUTFChars(env, id, chars);
    log_i(env, message);
}

JNIEXPORT void JNICALL Java_com_garralix_craft_MainActivity_startManager(JNIEnv *env, jobject self, jobject assets) {
    log_i(env, "startManager");
}

JNIEXPORT jint JNICALL Java_com_garralix_craft_MainActivity_stopManager(JNIEnv *env, jobject self) {
    log_i(env, "stopManager");
    return 0;
}

JNIEXPORT void JNICALL Java_com_garralix_craft_MainActivity_00024Companion_passDeviceId(JNIEnv *env, jobject self,
                                                                                      jstring id) {
    pass_device_id(env, "MainActivity", id);
}

JNIEXPORT void JNICALL Java_com_garralix_craft_VpnService_00024Companion_passDeviceId(JNIEnv *env, jobject self,
                                                                                    jstring id) {
    pass_device_id(env, "VpnService", id);
}

JNIEXPORT jint JNICALL Java_com_garralix_craft_VpnService_startTunnel(JNIEnv *env, jobject self, jobject assets,
                                                                     jint fd) {
    if (fd < 0 || fcntl(fd, F_GETFD) == -1) {
        log_fd(env, "startTunnel: bad fd %d", fd);
        return -1;
    }
    if (tun_fd >= 0 && tun_fd != fd) close(tun_fd);
    tun_fd = fd;
    log_fd(env, "startTunnel: fd %d, tunnel running", fd);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_garralix_craft_VpnService_stopTunnel(JNIEnv *env, jobject self) {
    if (tun_fd >= 0) close(tun_fd);
    log_fd(env, "stopTunnel: fd %d closed, tunnel stopped", tun_fd);
    tun_fd = -1;
    return 0;
}

JNIEXPORT jboolean JNICALL Java_com_garralix_craft_VpnService_00024Companion_tunnelIsRunning(JNIEnv *env,
                                                                                          jobject self) {
    return tun_fd >= 0 ? JNI_TRUE : JNI_FALSE;
}
