/*
 * Stand-in for the app's own native decoder (libdecoder.so, not in the source), behind
 * com.mivelor.cam.Decoder. It reads the raw packets that the encoder stand-in (encoder.c) makes:
 * a 12-byte header (type 'V' or 'A', header size, width and height as LE u16, pts in ms as LE u32)
 * and a deflated NV21 frame or G.711 mu-law sound. writeFifo queues a packet in the Java side's fifo buffer (a ring;
 * a packet that does not fit is dropped, as a live stream drops it). startVideoDecoder (height
 * first, as the Java side calls it) runs until stopDecoder: it takes the packet sizes from
 * getFrameSize/isAudioFrame, gets its output buffer from AllocateBuf (hasAudio -1: UserService
 * starts the sound itself), and hands on each frame as RGB565 through NewImage and each sound as
 * PCM16 through NewSoundTrack. At most 8 frames wait to be shown (reduceImageCount); more are dropped.
 * State is per Decoder instance.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <zlib.h>

#define HDR 12
#define QN 4096
#define MAX_IMAGES 8

struct dec {
    struct dec *next;
    jweak obj;
    int refs;
    pthread_mutex_t m;
    pthread_cond_t c;
    unsigned char *ring, *pkt, *raw;
    long cap, head, used, pktCap, rawCap;
    int queue[QN], qh, qn;   /* what writeFifo did with each packet: its length, or -1 when dropped */
    int gen, images;
    jobject out;
    unsigned char *outp;
    long outCap;
    int ow, oh;
};

static struct dec *list;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static struct dec *acquire(JNIEnv *env, jobject thiz) {
    struct dec *e;
    pthread_mutex_lock(&lock);
    for (e = list; e && !(*env)->IsSameObject(env, e->obj, thiz); e = e->next);
    if (e) e->refs++;
    pthread_mutex_unlock(&lock);
    return e;
}

static void release(struct dec *e) {
    pthread_mutex_lock(&lock);
    e->refs--;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_com_mivelor_cam_Decoder_nativeInit(JNIEnv *env, jobject thiz, jobject iobuf, jobject fifo) {
    struct dec *e = calloc(1, sizeof *e), **p;
    e->obj = (*env)->NewWeakGlobalRef(env, thiz);
    pthread_mutex_init(&e->m, NULL);
    pthread_cond_init(&e->c, NULL);
    e->ring = (*env)->GetDirectBufferAddress(env, fifo);
    e->cap = (*env)->GetDirectBufferCapacity(env, fifo);
    pthread_mutex_lock(&lock);
    for (p = &list; *p; ) {   /* instances that were collected */
        struct dec *o = *p;
        if (o->refs == 0 && (*env)->IsSameObject(env, o->obj, NULL)) {
            *p = o->next;
            (*env)->DeleteWeakGlobalRef(env, o->obj);
            if (o->out) (*env)->DeleteGlobalRef(env, o->out);
            free(o->pkt);
            free(o->raw);
            free(o);
        } else {
            p = &o->next;
        }
    }
    e->next = list;
    list = e;
    pthread_mutex_unlock(&lock);
    return e->ring ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_mivelor_cam_Decoder_writeFifo(JNIEnv *env, jobject thiz, jbyteArray b, jint len) {
    struct dec *e = acquire(env, thiz);
    int r = 0;
    if (!e) return 0;
    pthread_mutex_lock(&e->m);
    if (e->qn < QN) {
        if (len > 0 && len <= e->cap - e->used && len <= (*env)->GetArrayLength(env, b)) {
            long tail = (e->head + e->used) % e->cap, first = len < e->cap - tail ? len : e->cap - tail;
            (*env)->GetByteArrayRegion(env, b, 0, first, (jbyte *) e->ring + tail);
            (*env)->GetByteArrayRegion(env, b, first, len - first, (jbyte *) e->ring);
            e->used += len;
            r = len;
        }
        e->queue[(e->qh + e->qn++) % QN] = r ? r : -1;
        pthread_cond_broadcast(&e->c);
    }
    pthread_mutex_unlock(&e->m);
    release(e);
    return r;
}

static void nap(struct dec *e, int ms) {
    struct timespec t;
    clock_gettime(CLOCK_REALTIME, &t);
    t.tv_nsec += ms * 1000000L;
    if (t.tv_nsec >= 1000000000L) { t.tv_sec++; t.tv_nsec -= 1000000000L; }
    pthread_cond_timedwait(&e->c, &e->m, &t);
}

/* Makes sure the Java side's output buffer holds size bytes, asking AllocateBuf for a new one. */
static int ensure(JNIEnv *env, jobject thiz, jmethodID alloc, struct dec *e, long size, int w, int h, int rate) {
    jobject bb;
    if (e->out && e->outCap >= size && e->ow == w && e->oh == h) return 1;
    bb = (*env)->CallObjectMethod(env, thiz, alloc, (jint) size, w, h, -1, rate);
    if ((*env)->ExceptionCheck(env) || !bb) return 0;
    if (e->out) (*env)->DeleteGlobalRef(env, e->out);
    e->out = (*env)->NewGlobalRef(env, bb);
    e->outp = (*env)->GetDirectBufferAddress(env, bb);
    e->outCap = (*env)->GetDirectBufferCapacity(env, bb);
    e->ow = w; e->oh = h;
    (*env)->DeleteLocalRef(env, bb);
    return e->outp && e->outCap >= size;
}

static int clamp(int v) { return v < 0 ? 0 : v > 255 ? 255 : v; }

/* NV21 (full range, as a camera gives it) to RGB565 in the byte order of the machine. */
static void toRgb565(const unsigned char *f, int w, int h, uint16_t *o) {
    int x, y;
    for (y = 0; y < h; y++) {
        const unsigned char *vu = f + w * h + (y / 2) * w;
        for (x = 0; x < w; x++) {
            int Y = f[y * w + x], v = vu[x & ~1] - 128, u = vu[(x & ~1) + 1] - 128;
            int r = clamp(Y + ((359 * v) >> 8)), g = clamp(Y - ((88 * u + 183 * v) >> 8)), b = clamp(Y + ((454 * u) >> 8));
            *o++ = (uint16_t) (((r >> 3) << 11) | ((g >> 2) << 5) | (b >> 3));
        }
    }
}

JNIEXPORT jint JNICALL Java_com_mivelor_cam_Decoder_startVideoDecoder(JNIEnv *env, jobject thiz, jint height, jint width, jint rate) {
    struct dec *e = acquire(env, thiz);
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID frameSize = (*env)->GetMethodID(env, cls, "getFrameSize", "()I");
    jmethodID isAudio = (*env)->GetMethodID(env, cls, "isAudioFrame", "()I");
    jmethodID alloc = (*env)->GetMethodID(env, cls, "AllocateBuf", "(IIIII)Ljava/nio/ByteBuffer;");
    jmethodID newImage = (*env)->GetMethodID(env, cls, "NewImage", "(J)V");
    jmethodID newSound = (*env)->GetMethodID(env, cls, "NewSoundTrack", "(IJ)V");
    int gen, len, alive, i;
    if (!e) return -1;
    pthread_mutex_lock(&e->m);
    gen = ++e->gen;
    e->images = 0;
    pthread_mutex_unlock(&e->m);
    while (!(*env)->ExceptionCheck(env)) {
        const unsigned char *p;
        int w, h;
        unsigned int pts;
        if ((*env)->CallIntMethod(env, thiz, frameSize) < 0) {
            pthread_mutex_lock(&e->m);
            if (e->gen == gen) nap(e, 5);
            alive = e->gen == gen;
            pthread_mutex_unlock(&e->m);
            if (alive) continue;
            break;
        }
        pthread_mutex_lock(&e->m);
        while (e->qn == 0 && e->gen == gen) nap(e, 10);   /* the bytes follow the size */
        if (e->gen != gen) {
            pthread_mutex_unlock(&e->m);
            break;
        }
        pthread_mutex_unlock(&e->m);
        (*env)->CallIntMethod(env, thiz, isAudio);   /* the header tells the kind */
        pthread_mutex_lock(&e->m);
        len = e->qn ? e->queue[e->qh] : -1;
        if (e->qn) { e->qh = (e->qh + 1) % QN; e->qn--; }
        if (len > 0) {
            long first = len < e->cap - e->head ? len : e->cap - e->head;
            if (e->pktCap < len) e->pkt = realloc(e->pkt, e->pktCap = len);
            memcpy(e->pkt, e->ring + e->head, first);
            memcpy(e->pkt + first, e->ring, len - first);
            e->head = (e->head + len) % e->cap;
            e->used -= len;
        }
        pthread_mutex_unlock(&e->m);
        if (len < HDR) continue;
        p = e->pkt;
        w = p[2] | p[3] << 8; h = p[4] | p[5] << 8;
        pts = p[6] | p[7] << 8 | p[8] << 16 | (unsigned int) p[9] << 24;
        if (p[0] == 'V' && w > 0 && h > 0) {
            uLongf n = (uLongf) w * h * 3 / 2;   /* the frame, inflated (deflate packs at most 1032 to 1) */
            if (n > 1032UL * (len - HDR)) continue;
            if (e->rawCap < (long) n) e->raw = realloc(e->raw, e->rawCap = n);
            if (uncompress(e->raw, &n, p + HDR, len - HDR) != Z_OK || n != (uLongf) w * h * 3 / 2) continue;
            pthread_mutex_lock(&e->m);
            alive = e->images < MAX_IMAGES;   /* else dropped */
            if (alive) e->images++;
            pthread_mutex_unlock(&e->m);
            if (!alive) continue;
            if (!ensure(env, thiz, alloc, e, (long) w * h * 2 > 2048 ? (long) w * h * 2 : 2048, w, h, rate)) break;
            toRgb565(e->raw, w, h, (uint16_t *) e->outp);
            (*env)->CallVoidMethod(env, thiz, newImage, (jlong) pts);
        } else if (p[0] == 'A') {
            long n = len - HDR, size = (long) width * height * 2 > 2 * n ? (long) width * height * 2 : 2 * n;
            if ((!e->out || e->outCap < 2 * n) && !ensure(env, thiz, alloc, e, size, width, height, rate)) break;
            for (i = 0; i < n; i++) {   /* G.711 mu-law to PCM16, little-endian */
                int u = ~p[HDR + i] & 0xff, t = (((u & 0x0f) << 3) + 0x84) << ((u & 0x70) >> 4);
                int s = u & 0x80 ? 0x84 - t : t - 0x84;
                e->outp[2 * i] = (unsigned char) s;
                e->outp[2 * i + 1] = (unsigned char) (s >> 8);
            }
            (*env)->CallVoidMethod(env, thiz, newSound, (jint) (2 * n), (jlong) pts);
        }
    }
    release(e);
    return (*env)->ExceptionCheck(env) ? -1 : 0;
}

JNIEXPORT void JNICALL Java_com_mivelor_cam_Decoder_stopDecoder(JNIEnv *env, jobject thiz) {
    struct dec *e = acquire(env, thiz);
    if (!e) return;
    pthread_mutex_lock(&e->m);
    e->gen++;
    pthread_cond_broadcast(&e->c);
    pthread_mutex_unlock(&e->m);
    release(e);
}

JNIEXPORT void JNICALL Java_com_mivelor_cam_Decoder_fifoReset(JNIEnv *env, jobject thiz) {
    struct dec *e = acquire(env, thiz);
    if (!e) return;
    pthread_mutex_lock(&e->m);
    e->head = e->used = e->qh = e->qn = e->images = 0;
    pthread_mutex_unlock(&e->m);
    release(e);
}

JNIEXPORT void JNICALL Java_com_mivelor_cam_Decoder_reduceImageCount(JNIEnv *env, jobject thiz) {
    struct dec *e = acquire(env, thiz);
    if (!e) return;
    pthread_mutex_lock(&e->m);
    if (e->images > 0) e->images--;
    pthread_mutex_unlock(&e->m);
    release(e);
}
