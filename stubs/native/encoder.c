/*
 * Stand-in for the app's own native encoder (libencoder.so, not in the source), behind
 * com.mivelor.cam.Encoder. It carries NV21 frames deflated (zlib, lossless) and PCM16 sound as
 * G.711 mu-law (1024 bytes a packet, so a sound fits one of CamService's 1200-byte P2P pieces), each as a
 * packet with a 12-byte header: type 'V' or 'A', header size 12, width and height (LE u16), pts
 * in ms (LE u32), two zero bytes. The same packets, cut into pieces of at most the size of buf,
 * form the container stream handed to WriteFrame. It also does the image work the Java side asks
 * for: rotate 180, mean brightness, night brightening, the watermark, and motion detection
 * (the algorithm of CamService.isMotionDetected, whole frame or by the 10x6 cell mask).
 * nativeInit gets the frame height first (CamService passes imageHeight, imageWidth).
 * State is per Encoder instance; nativeDestroy may be called again and again.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <zlib.h>

#define HDR 12
#define AUDIO_BYTES 2048
#define NIGHT_QUALITY 51   /* CamService makes its night mode encoder with 51 */

struct enc {
    struct enc *next;
    jweak obj;
    int refs, dead, ok;
    pthread_mutex_t mux;   /* the container buffer is shared by the video and the audio thread */
    int w, h, q, rate;
    unsigned char *buf, *audio, *video, *z;
    jlong bufCap, videoCap;
    long long samples;
    int *bg, *var, nvCount;
    unsigned char *dres;
};

static struct enc *list;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static void freeEnc(JNIEnv *env, struct enc *e) {
    (*env)->DeleteWeakGlobalRef(env, e->obj);
    pthread_mutex_destroy(&e->mux);
    free(e->bg); free(e->var); free(e->dres); free(e->z); free(e);
}

/* The state of this instance, held until release(); NULL after nativeDestroy. */
static struct enc *acquire(JNIEnv *env, jobject thiz) {
    struct enc *e;
    pthread_mutex_lock(&lock);
    for (e = list; e && !(*env)->IsSameObject(env, e->obj, thiz); e = e->next);
    if (e) e->refs++;
    pthread_mutex_unlock(&lock);
    return e;
}

static void release(JNIEnv *env, struct enc *e) {
    pthread_mutex_lock(&lock);
    if (--e->refs == 0 && e->dead) freeEnc(env, e);
    pthread_mutex_unlock(&lock);
}

static void unlink_enc(JNIEnv *env, struct enc *e) {
    struct enc **p;
    for (p = &list; *p != e; p = &(*p)->next);
    *p = e->next;
    e->dead = 1;
    if (e->refs == 0) freeEnc(env, e);
}

JNIEXPORT jint JNICALL Java_com_mivelor_cam_Encoder_nativeInit(JNIEnv *env, jobject thiz, jint height, jint width,
        jint q, jobject buf, jobject audiobuf, jobject videobuf, jint rate) {
    struct enc *e = calloc(1, sizeof *e), *o, *next;
    e->obj = (*env)->NewWeakGlobalRef(env, thiz);
    pthread_mutex_init(&e->mux, NULL);
    e->w = width; e->h = height; e->q = q; e->rate = rate;
    e->buf = (*env)->GetDirectBufferAddress(env, buf);
    e->bufCap = (*env)->GetDirectBufferCapacity(env, buf);
    e->audio = audiobuf ? (*env)->GetDirectBufferAddress(env, audiobuf) : NULL;
    e->video = (*env)->GetDirectBufferAddress(env, videobuf);
    e->videoCap = (*env)->GetDirectBufferCapacity(env, videobuf);
    e->z = malloc(compressBound((uLong) width * height * 3 / 2));
    pthread_mutex_lock(&lock);
    for (o = list; o; o = next) {   /* instances collected without a destroy */
        next = o->next;
        if ((*env)->IsSameObject(env, o->obj, NULL)) unlink_enc(env, o);
    }
    e->next = list;
    list = e;
    pthread_mutex_unlock(&lock);
    e->ok = e->buf && e->bufCap >= HDR && e->video && (jlong) width * height * 3 / 2 <= e->videoCap;
    return e->ok ? 0 : -1;
}

JNIEXPORT void JNICALL Java_com_mivelor_cam_Encoder_nativeDestroy(JNIEnv *env, jobject thiz) {
    struct enc *e;
    pthread_mutex_lock(&lock);
    for (e = list; e && !(*env)->IsSameObject(env, e->obj, thiz); e = e->next);
    if (e) unlink_enc(env, e);
    pthread_mutex_unlock(&lock);
}

/* One packet: to WriteRawVideoFrame/WriteRawAudioFrame, then in pieces through buf to WriteFrame. */
static void emit(JNIEnv *env, jobject thiz, struct enc *e, char type, const unsigned char *data, int len, jlong pts) {
    unsigned char h[HDR] = {type, HDR};
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jbyteArray arr = (*env)->NewByteArray(env, HDR + len);
    int w = type == 'V' ? e->w : 0, hh = type == 'V' ? e->h : 0, off;
    unsigned int ms = (unsigned int) pts;
    h[2] = w; h[3] = w >> 8; h[4] = hh; h[5] = hh >> 8;
    h[6] = ms; h[7] = ms >> 8; h[8] = ms >> 16; h[9] = ms >> 24;
    if (!arr) return;
    pthread_mutex_lock(&e->mux);
    (*env)->SetByteArrayRegion(env, arr, 0, HDR, (jbyte *) h);
    (*env)->SetByteArrayRegion(env, arr, HDR, len, (const jbyte *) data);
    if (type == 'V')
        (*env)->CallVoidMethod(env, thiz, (*env)->GetMethodID(env, cls, "WriteRawVideoFrame", "([BJ)V"), arr, pts);
    else
        (*env)->CallVoidMethod(env, thiz, (*env)->GetMethodID(env, cls, "WriteRawAudioFrame", "([B)V"), arr);
    for (off = 0; off < HDR + len && !(*env)->ExceptionCheck(env); ) {
        int n = HDR + len - off < e->bufCap ? HDR + len - off : (int) e->bufCap;
        (*env)->GetByteArrayRegion(env, arr, off, n, (jbyte *) e->buf);
        (*env)->CallVoidMethod(env, thiz, (*env)->GetMethodID(env, cls, "WriteFrame", "(I)V"), n);
        off += n;
    }
    pthread_mutex_unlock(&e->mux);
    (*env)->DeleteLocalRef(env, arr);
}

JNIEXPORT jdouble JNICALL Java_com_mivelor_cam_Encoder_WriteVideoFrame(JNIEnv *env, jobject thiz, jlong ptsMs) {
    struct enc *e = acquire(env, thiz);
    if (!e) return 0;
    uLongf n = compressBound((uLong) e->w * e->h * 3 / 2);
    if (e->ok && compress2(e->z, &n, e->video, (uLong) e->w * e->h * 3 / 2, Z_BEST_SPEED) == Z_OK)
        emit(env, thiz, e, 'V', e->z, (int) n, ptsMs);
    release(env, e);
    return ptsMs / 1000.0;
}

/* G.711 mu-law of one PCM16 sample. */
static unsigned char ulaw(short s) {
    int sign = s < 0 ? 0x80 : 0, v = s < 0 ? -s : s, exp = 7;
    v = (v > 32635 ? 32635 : v) + 0x84;
    while (exp > 0 && !(v & (0x80 << exp))) exp--;
    return (unsigned char) ~(sign | exp << 4 | (v >> (exp + 3) & 0x0f));
}

JNIEXPORT jdouble JNICALL Java_com_mivelor_cam_Encoder_WriteAudioFrame(JNIEnv *env, jobject thiz, jint unused) {
    struct enc *e = acquire(env, thiz);
    double pts = 0;
    unsigned char law[AUDIO_BYTES / 2];
    int i;
    if (!e) return 0;
    if (e->ok && e->audio && e->rate > 0) {
        for (i = 0; i < AUDIO_BYTES / 2; i++) law[i] = ulaw((short) (e->audio[2 * i] | e->audio[2 * i + 1] << 8));
        emit(env, thiz, e, 'A', law, AUDIO_BYTES / 2, e->samples * 1000 / e->rate);
        e->samples += AUDIO_BYTES / 2;
        pts = (double) e->samples / e->rate;
    }
    release(env, e);
    return pts;
}

/* The bytes of an NV21 frame of this encoder's size (until released), or NULL when the array is smaller. */
static jbyte *frame(JNIEnv *env, struct enc *e, jbyteArray b) {
    if (!e || !b || (*env)->GetArrayLength(env, b) < e->w * e->h * 3 / 2) return NULL;
    return (*env)->GetPrimitiveArrayCritical(env, b, NULL);
}

JNIEXPORT void JNICALL Java_com_mivelor_cam_Encoder_rotate180(JNIEnv *env, jobject thiz, jbyteArray b) {
    struct enc *e = acquire(env, thiz);
    unsigned char *p = (unsigned char *) frame(env, e, b), t;
    int n, i;
    if (p) {
        n = e->w * e->h;
        for (i = 0; i < n / 2; i++) { t = p[i]; p[i] = p[n - 1 - i]; p[n - 1 - i] = t; }
        /* the VU pairs keep their order inside a pair */
        for (i = 0; i < n / 4 / 2; i++) {
            unsigned char *a = p + n + 2 * i, *z = p + n + n / 2 - 2 - 2 * i;
            t = a[0]; a[0] = z[0]; z[0] = t;
            t = a[1]; a[1] = z[1]; z[1] = t;
        }
        (*env)->ReleasePrimitiveArrayCritical(env, b, p, 0);
    }
    if (e) release(env, e);
}

static double mean(const unsigned char *p, int n) {
    long long s = 0;
    int i;
    for (i = 0; i < n; i++) s += p[i];
    return n ? (double) s / n : 0;
}

JNIEXPORT jdouble JNICALL Java_com_mivelor_cam_Encoder_getAvgIntensity(JNIEnv *env, jobject thiz, jbyteArray b) {
    struct enc *e = acquire(env, thiz);
    unsigned char *p = (unsigned char *) frame(env, e, b);
    double m = 0;
    if (p) {
        m = mean(p, e->w * e->h);
        (*env)->ReleasePrimitiveArrayCritical(env, b, p, JNI_ABORT);
    }
    if (e) release(env, e);
    return m;
}

/* Night brightening: the luma is scaled so that its mean reaches 100, by at most 4 times. */
JNIEXPORT void JNICALL Java_com_mivelor_cam_Encoder_getNightVision(JNIEnv *env, jobject thiz, jbyteArray b) {
    struct enc *e = acquire(env, thiz);
    unsigned char *p = (unsigned char *) frame(env, e, b);
    int i, n, v;
    if (p) {
        double m, gain;
        n = e->w * e->h;
        m = mean(p, n);
        gain = m < 25 ? 4 : 100 / m;
        for (i = 0; gain > 1 && i < n; i++) {
            v = (int) lround(p[i] * gain);
            p[i] = v > 255 ? 255 : v;
        }
        (*env)->ReleasePrimitiveArrayCritical(env, b, p, 0);
    }
    if (e) release(env, e);
}

/* The logo's luma blended in at brightness percent, 8 pixels from the bottom right corner. */
JNIEXPORT void JNICALL Java_com_mivelor_cam_Encoder_addWatermark(JNIEnv *env, jobject thiz, jbyteArray b, jbyteArray logo,
        jint lw, jint lh, jint brightness) {
    struct enc *e = acquire(env, thiz);
    unsigned char *p, *l;
    int x, y, x0, y0;
    if (!e) return;
    x0 = e->w - lw - 8; y0 = e->h - lh - 8;
    if (logo && lw > 0 && lh > 0 && x0 >= 0 && y0 >= 0 && (*env)->GetArrayLength(env, logo) >= lw * lh
            && (p = (unsigned char *) frame(env, e, b))) {
        l = (*env)->GetPrimitiveArrayCritical(env, logo, NULL);
        for (y = 0; y < lh; y++)
            for (x = 0; x < lw; x++) {
                unsigned char *d = p + (y0 + y) * e->w + x0 + x;
                *d = (*d * (100 - brightness) + l[y * lw + x] * brightness) / 100;
            }
        (*env)->ReleasePrimitiveArrayCritical(env, logo, l, JNI_ABORT);
        (*env)->ReleasePrimitiveArrayCritical(env, b, p, 0);
    }
    release(env, e);
}

/*
 * CamService.isMotionDetected in C: a background that follows the picture by one step a frame and
 * a variation per pixel, on every second pixel of every second row; a pixel counts when it differs
 * from the background by more than 10% and more than its variation. Motion when the pixels with
 * at least three counted neighbours are more than thrLow, more than half the counted ones and fewer
 * than thrHigh, and the mean of the relative differences over their variance is below ratioLimit.
 * In night mode the first 10 frames after a new background are skipped. mask: 60 cells, 10 across
 * and 6 down, '1' watched; mirror reads the columns right to left (front camera).
 */
static jint detect(JNIEnv *env, jobject thiz, jbyteArray b, jboolean reset, jdouble thrLow, jdouble thrHigh,
        jdouble ratioLimit, const char *mask, int mirror) {
    struct enc *e = acquire(env, thiz);
    unsigned char *p = (unsigned char *) frame(env, e, b);
    int i, j, w, h, n, total = 0, denoise = 0, motion = 0;
    double meanSum = 0, varianceSum = 0;
    if (!p) {
        if (e) release(env, e);
        return 0;
    }
    w = e->w; h = e->h; n = w * h;
    if (!e->bg || reset) {
        if (!e->bg) {
            e->bg = malloc(n * sizeof(int));
            e->var = malloc(n * sizeof(int));
            e->dres = malloc(n);
        }
        for (i = 0; i < n; i++) e->bg[i] = p[i] < 1 ? 1 : p[i];
        memset(e->var, 0, n * sizeof(int));
        memset(e->dres, 0, n);
        e->nvCount = 0;
    } else {
        for (j = 0; j < h; j += 2) {
            for (i = 0; i < w; i += 2) {
                int k = i + j * w, cur = p[k] < 1 ? 1 : p[k], diff, col = i * 10 / w;
                if (e->bg[k] > cur) e->bg[k]--;
                else if (e->bg[k] < cur) e->bg[k]++;
                diff = abs(e->bg[k] - cur);
                if (e->var[k] > 4 * diff) e->var[k]--;
                else if (e->var[k] < 4 * diff) e->var[k]++;
                if (mask && mask[(j * 6 / h) * 10 + (mirror ? 9 - col : col)] != '1') {
                    e->dres[k] = 0;
                } else if (e->var[k] < diff && diff > 0.1 * e->bg[k]) {
                    double tmpV = (double) diff / e->bg[k] - meanSum;
                    total++;
                    e->dres[k] = 1;
                    meanSum += tmpV / total;
                    varianceSum += (double) (total - 1) / total * tmpV * tmpV;
                } else {
                    e->dres[k] = 0;
                }
            }
        }
        for (j = 2; j < h - 2; j += 2) {
            for (i = 2; i < w - 2; i += 2) {
                int k = i + j * w;
                if (e->dres[k] == 1 && e->dres[k - 2 * w] + e->dres[k + 2 * w] + e->dres[k + 2] + e->dres[k - 2] > 2)
                    denoise++;
            }
        }
        if (e->q == NIGHT_QUALITY && e->nvCount < 10) {
            e->nvCount++;
        } else if (denoise > thrLow && denoise > 0.5 * total && denoise < thrHigh) {
            motion = meanSum / (varianceSum / total) < ratioLimit;
        }
    }
    (*env)->ReleasePrimitiveArrayCritical(env, b, p, JNI_ABORT);
    release(env, e);
    return motion;
}

JNIEXPORT jint JNICALL Java_com_mivelor_cam_Encoder_isMotionDetected(JNIEnv *env, jobject thiz, jbyteArray b,
        jboolean reset, jdouble thrLow, jdouble thrHigh, jdouble ratioLimit) {
    return detect(env, thiz, b, reset, thrLow, thrHigh, ratioLimit, NULL, 0);
}

JNIEXPORT jint JNICALL Java_com_mivelor_cam_Encoder_isMotionDetectedZone(JNIEnv *env, jobject thiz, jbyteArray b,
        jboolean reset, jdouble thrLow, jdouble thrHigh, jdouble ratioLimit, jstring mask, jboolean mirror) {
    char cells[61] = {0};
    jint r;
    if (mask) {
        const char *m = (*env)->GetStringUTFChars(env, mask, NULL);
        strncpy(cells, m, 60);
        (*env)->ReleaseStringUTFChars(env, mask, m);
    }
    r = detect(env, thiz, b, reset, thrLow, thrHigh, ratioLimit, cells, mirror);
    return r;
}
