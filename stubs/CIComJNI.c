/*
 * Stand-in for CIComJNI, the cash drawer's native port driver: a device, not rebuilt here.
 * It keeps, per port (1 or 2), whether the port is open and whether its drawer is open. An
 * opened drawer shuts by itself CICOM_DRAWER_CLOSE_MS milliseconds after it was opened
 * (2000 when the environment does not set it), as a cashier pushes it shut.
 */
#include <jni.h>
#include <stdlib.h>
#include <time.h>

#define PORTS 2
#define COMM_ERROR -1

static int portOpen[PORTS + 1];
static int drawerOpen[PORTS + 1];
static long long openedAt[PORTS + 1];

static long long nowMs(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (long long) ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

static int isOpenPort(jint port) {
    return port >= 1 && port <= PORTS && portOpen[port];
}

JNIEXPORT jint JNICALL Java_hp_jpos113_comio_ICom_OpenPort(JNIEnv *env, jobject self,
        jint dPort, jint dBaudRate, jint dRangeLow) {
    if (dPort < 1 || dPort > PORTS) {
        return COMM_ERROR;
    }
    portOpen[dPort] = 1;
    return 1;
}

JNIEXPORT jint JNICALL Java_hp_jpos113_comio_ICom_OpenCashDrawer(JNIEnv *env, jobject self,
        jint drawer) {
    if (!isOpenPort(drawer)) {
        return COMM_ERROR;
    }
    drawerOpen[drawer] = 1;
    openedAt[drawer] = nowMs();
    return 1;
}

JNIEXPORT jint JNICALL Java_hp_jpos113_comio_ICom_CashDrawerStatus(JNIEnv *env, jobject self,
        jint drawer) {
    const char *closeMs = getenv("CICOM_DRAWER_CLOSE_MS");
    if (!isOpenPort(drawer)) {
        return COMM_ERROR;
    }
    if (drawerOpen[drawer] && nowMs() - openedAt[drawer] >= (closeMs ? atoll(closeMs) : 2000)) {
        drawerOpen[drawer] = 0;
    }
    return drawerOpen[drawer];
}

JNIEXPORT jint JNICALL Java_hp_jpos113_comio_ICom_ClosePort(JNIEnv *env, jobject self,
        jint closeID) {
    if (closeID < 1 || closeID > PORTS) {
        return COMM_ERROR;
    }
    portOpen[closeID] = 0;
    return 1;
}
