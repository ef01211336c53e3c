/*
 * libdriverccid: the native CCID backend behind es.dalribex.android.CcidNative.
 *
 * It speaks CCID through the UsbBridge that nativeInit receives (writeBulkOut / readBulkIn), with
 * CcidProtocol's message layout: a 10-byte header (bMessageType, dwLength LE, bSlot, bSeq,
 * bStatus/bParam1, bError, bChainParameter) and the payload.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define HEADER_LEN 10
#define MAX_MESSAGE (HEADER_LEN + 65536)
#define READ_TIMEOUT_MS 5000
#define MAX_ORPHANS 4
#define MAX_TIME_EXTENSIONS 64

#define PC_TO_RDR_SET_PARAMETERS 0x61
#define PC_TO_RDR_ICC_POWER_ON 0x62
#define PC_TO_RDR_ICC_POWER_OFF 0x63
#define PC_TO_RDR_GET_SLOT_STATUS 0x65
#define PC_TO_RDR_XFR_BLOCK 0x6F
#define RDR_TO_PC_DATA_BLOCK 0x80
#define RDR_TO_PC_SLOT_STATUS 0x81
#define RDR_TO_PC_PARAMETERS 0x82

#define COMMAND_STATUS_MASK 0xC0
#define COMMAND_FAILED 0x40
#define TIME_EXTENSION 0x80

struct ccid {
    jobject bridge;
    jmethodID write_bulk_out;
    jmethodID read_bulk_in;
    jbyteArray read_buf; /* readBulkIn's buffer, made once */
    int slot;
    unsigned char seq;
    unsigned char frame[MAX_MESSAGE];
};

/* CcidNative's natives take no handle: one reader at a time. */
static struct ccid *g_ccid;

static void put_le32(unsigned char *p, unsigned int v) {
    p[0] = v & 0xFF;
    p[1] = (v >> 8) & 0xFF;
    p[2] = (v >> 16) & 0xFF;
    p[3] = (v >> 24) & 0xFF;
}

static unsigned int get_le32(const unsigned char *p) {
    return p[0] | (p[1] << 8) | (p[2] << 16) | ((unsigned int) p[3] << 24);
}

/* Sends one message; returns its bSeq, or -1. */
static int send_message(JNIEnv *env, struct ccid *c, int type, int param1, const jbyte *data, int len) {
    unsigned char header[HEADER_LEN] = {0};
    header[0] = (unsigned char) type;
    put_le32(header + 1, (unsigned int) len);
    header[5] = (unsigned char) c->slot;
    header[6] = ++c->seq;
    header[7] = (unsigned char) param1;
    jbyteArray msg = (*env)->NewByteArray(env, HEADER_LEN + len);
    if (msg == NULL) return -1;
    (*env)->SetByteArrayRegion(env, msg, 0, HEADER_LEN, (const jbyte *) header);
    if (len > 0) (*env)->SetByteArrayRegion(env, msg, HEADER_LEN, len, data);
    jint sent = (*env)->CallIntMethod(env, c->bridge, c->write_bulk_out, msg);
    (*env)->DeleteLocalRef(env, msg);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return -1;
    }
    return sent == HEADER_LEN + len ? header[6] : -1;
}

/* Reads one whole message into c->frame; returns its length, or -1. */
static int read_frame(JNIEnv *env, struct ccid *c, int timeout_ms) {
    jbyteArray buf = c->read_buf;
    int got = 0, need = HEADER_LEN;
    while (got < need) {
        jint n = (*env)->CallIntMethod(env, c->bridge, c->read_bulk_in, buf, MAX_MESSAGE - got, timeout_ms);
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionClear(env);
            n = -1;
        }
        if (n <= 0) {
            got = -1;
            break;
        }
        if (n > MAX_MESSAGE - got) n = MAX_MESSAGE - got;
        (*env)->GetByteArrayRegion(env, buf, 0, n, (jbyte *) c->frame + got);
        got += n;
        if (got >= HEADER_LEN) {
            unsigned int len = get_le32(c->frame + 1);
            if (len > MAX_MESSAGE - HEADER_LEN) {
                got = -1;
                break;
            }
            need = HEADER_LEN + (int) len;
        }
    }
    return got < 0 ? -1 : need;
}

/*
 * Reads the answer to bSeq seq, skipping orphan frames and waiting through time extensions
 * (bError multiplies the wait). Returns its length, or -1 on no answer, another message type or
 * a failed command.
 */
static int receive(JNIEnv *env, struct ccid *c, int seq, int type) {
    int timeout = READ_TIMEOUT_MS, orphans = 0, extensions = 0;
    for (;;) {
        int n = read_frame(env, c, timeout);
        if (n < 0) return -1;
        if (c->frame[6] != seq) {
            if (++orphans > MAX_ORPHANS) return -1;
            continue;
        }
        if ((c->frame[7] & COMMAND_STATUS_MASK) == TIME_EXTENSION) {
            if (++extensions > MAX_TIME_EXTENSIONS) return -1;
            timeout = READ_TIMEOUT_MS * (c->frame[8] ? c->frame[8] : 1);
            continue;
        }
        if (c->frame[0] != type || (c->frame[7] & COMMAND_STATUS_MASK) == COMMAND_FAILED) return -1;
        return n;
    }
}

/* One command and its answer; returns the answer's length, or -1. */
static int exchange(JNIEnv *env, int type, int param1, jbyteArray data, int answer_type) {
    struct ccid *c = g_ccid;
    if (c == NULL) return -1;
    int len = data != NULL ? (*env)->GetArrayLength(env, data) : 0;
    jbyte *bytes = data != NULL ? (*env)->GetByteArrayElements(env, data, NULL) : NULL;
    int seq = send_message(env, c, type, param1, bytes, len);
    if (bytes != NULL) (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    return seq < 0 ? -1 : receive(env, c, seq, answer_type);
}

static jbyteArray to_java(JNIEnv *env, const unsigned char *bytes, int len) {
    jbyteArray out = (*env)->NewByteArray(env, len);
    if (out != NULL) (*env)->SetByteArrayRegion(env, out, 0, len, (const jbyte *) bytes);
    return out;
}

/* The payload of a DataBlock answering an XfrBlock, or null. */
static jbyteArray xfr_block(JNIEnv *env, jbyteArray data) {
    if (data == NULL) return NULL;
    int n = exchange(env, PC_TO_RDR_XFR_BLOCK, 0, data, RDR_TO_PC_DATA_BLOCK);
    return n < 0 ? NULL : to_java(env, g_ccid->frame + HEADER_LEN, n - HEADER_LEN);
}

static void release(JNIEnv *env) {
    if (g_ccid == NULL) return;
    (*env)->DeleteGlobalRef(env, g_ccid->bridge);
    (*env)->DeleteGlobalRef(env, g_ccid->read_buf);
    free(g_ccid);
    g_ccid = NULL;
}

JNIEXPORT jlong JNICALL Java_es_dalribex_android_CcidNative_nativeInit(
        JNIEnv *env, jclass cls, jobject bridge, jint dw_features, jint clock, jint data_rate, jint slot) {
    /* Messages go as they are, so the reader's features, clock and data rate change nothing. */
    (void) cls;
    (void) dw_features;
    (void) clock;
    (void) data_rate;
    if (bridge == NULL) return 0;
    jclass bridge_class = (*env)->GetObjectClass(env, bridge);
    jmethodID write = (*env)->GetMethodID(env, bridge_class, "writeBulkOut", "([B)I");
    jmethodID read = (*env)->GetMethodID(env, bridge_class, "readBulkIn", "([BII)I");
    if (write == NULL || read == NULL) {
        (*env)->ExceptionClear(env);
        return 0;
    }
    struct ccid *c = calloc(1, sizeof *c);
    jbyteArray read_buf = (*env)->NewByteArray(env, MAX_MESSAGE);
    if (c == NULL || read_buf == NULL) {
        free(c);
        return 0;
    }
    c->bridge = (*env)->NewGlobalRef(env, bridge);
    c->read_buf = (*env)->NewGlobalRef(env, read_buf);
    c->write_bulk_out = write;
    c->read_bulk_in = read;
    c->slot = slot;
    release(env);
    g_ccid = c;
    return (jlong) (intptr_t) c;
}

JNIEXPORT jbyteArray JNICALL Java_es_dalribex_android_CcidNative_nativePowerOn(JNIEnv *env, jclass cls) {
    (void) cls;
    /* bPowerSelect 0: automatic voltage selection. */
    int n = exchange(env, PC_TO_RDR_ICC_POWER_ON, 0, NULL, RDR_TO_PC_DATA_BLOCK);
    if (n <= HEADER_LEN) return NULL;
    return to_java(env, g_ccid->frame + HEADER_LEN, n - HEADER_LEN);
}

JNIEXPORT jint JNICALL Java_es_dalribex_android_CcidNative_nativeSetParameters(
        JNIEnv *env, jclass cls, jint protocol, jbyteArray params) {
    (void) cls;
    if (params == NULL) return -1;
    return exchange(env, PC_TO_RDR_SET_PARAMETERS, protocol, params, RDR_TO_PC_PARAMETERS) < 0 ? 1 : 0;
}

JNIEXPORT jbyteArray JNICALL Java_es_dalribex_android_CcidNative_nativeSendPPS(
        JNIEnv *env, jclass cls, jbyteArray pps) {
    (void) cls;
    return xfr_block(env, pps);
}

JNIEXPORT jbyteArray JNICALL Java_es_dalribex_android_CcidNative_nativeTransmit(
        JNIEnv *env, jclass cls, jbyteArray apdu) {
    (void) cls;
    return xfr_block(env, apdu);
}

JNIEXPORT jint JNICALL Java_es_dalribex_android_CcidNative_nativePowerOff(JNIEnv *env, jclass cls) {
    (void) cls;
    return exchange(env, PC_TO_RDR_ICC_POWER_OFF, 0, NULL, RDR_TO_PC_SLOT_STATUS) < 0 ? 1 : 0;
}

JNIEXPORT jbyteArray JNICALL Java_es_dalribex_android_CcidNative_nativeGetSlotStatus(JNIEnv *env, jclass cls) {
    (void) cls;
    int n = exchange(env, PC_TO_RDR_GET_SLOT_STATUS, 0, NULL, RDR_TO_PC_SLOT_STATUS);
    return n < 0 ? NULL : to_java(env, g_ccid->frame, n);
}

JNIEXPORT void JNICALL Java_es_dalribex_android_CcidNative_nativeClose(JNIEnv *env, jclass cls) {
    (void) cls;
    release(env);
}
