/*
 * Stand-in for the native library MediaConvert that com.tutk.libmediaconvert loads.
 * Audio: G.711 mu-law (0x89) and A-law (0x8A) are really encoded and decoded, PCM (0x8C) passes
 * through; any other audio codec fails to create (handle 0). PCM is 16-bit little-endian, or
 * unsigned 8-bit when the sample format is SAMPLE_FMT_8.
 * Video: a plain stand-in. It creates a handle for the known codecs, but decodes no picture.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <stdint.h>

#define CODEC_G711U 0x89
#define CODEC_G711A 0x8A
#define CODEC_PCM   0x8C
#define SAMPLE_FMT_8 0

typedef struct {
    int codec;
    int sample_fmt;
} audio_ctx;

static unsigned char linear_to_ulaw(int pcm)
{
    const int BIAS = 0x84, CLIP = 32635;
    int sign = (pcm >> 8) & 0x80, exponent = 7, mantissa, mask;
    if (sign) pcm = -pcm;
    if (pcm > CLIP) pcm = CLIP;
    pcm += BIAS;
    for (mask = 0x4000; (pcm & mask) == 0 && exponent > 0; mask >>= 1) exponent--;
    mantissa = (pcm >> (exponent + 3)) & 0x0F;
    return (unsigned char) ~(sign | (exponent << 4) | mantissa);
}

static int ulaw_to_linear(unsigned char u)
{
    int t;
    u = ~u;
    t = ((u & 0x0F) << 3) + 0x84;
    t <<= (u & 0x70) >> 4;
    return (u & 0x80) ? (0x84 - t) : (t - 0x84);
}

static unsigned char linear_to_alaw(int pcm)
{
    int sign = pcm >= 0 ? 0x80 : 0, exponent, mantissa;
    unsigned char a;
    if (!sign) pcm = -pcm - 1;
    if (pcm > 32767) pcm = 32767;
    if (pcm >= 256) {
        exponent = 7;
        while (exponent > 1 && !(pcm & (1 << (exponent + 7)))) exponent--;
        mantissa = (pcm >> (exponent + 3)) & 0x0F;
        a = (unsigned char) ((exponent << 4) | mantissa);
    } else {
        a = (unsigned char) (pcm >> 4);
    }
    return a ^ (sign | 0x55);
}

static int alaw_to_linear(unsigned char a)
{
    int t, seg;
    a ^= 0x55;
    t = (a & 0x0F) << 4;
    seg = (a & 0x70) >> 4;
    if (seg == 0) t += 8;
    else if (seg == 1) t += 0x108;
    else t = (t + 0x108) << (seg - 1);
    return (a & 0x80) ? t : -t;
}

static jlong create_audio(int codec, int sample_fmt)
{
    audio_ctx *ctx;
    if (codec != CODEC_G711U && codec != CODEC_G711A && codec != CODEC_PCM) return 0;
    ctx = malloc(sizeof(audio_ctx));
    ctx->codec = codec;
    ctx->sample_fmt = sample_fmt;
    return (jlong) (intptr_t) ctx;
}

static void release_handle(jlong handle)
{
    free((void *) (intptr_t) handle);
}

static int read_sample(const unsigned char *in, int i, int fmt)
{
    if (fmt == SAMPLE_FMT_8) return ((int) in[i] - 128) << 8;
    return (short) (in[2 * i] | (in[2 * i + 1] << 8));
}

static void write_sample(unsigned char *out, int i, int fmt, int s)
{
    if (fmt == SAMPLE_FMT_8) {
        out[i] = (unsigned char) ((s >> 8) + 128);
    } else {
        out[2 * i] = (unsigned char) (s & 0xFF);
        out[2 * i + 1] = (unsigned char) ((s >> 8) & 0xFF);
    }
}

JNIEXPORT jlong JNICALL Java_com_tutk_libmediaconvert_MediaConvert_nativeCreateAudioEncoder(
        JNIEnv *env, jclass cls, jint codec, jint sample_rate, jint sample_fmt, jint channel_fmt)
{
    return create_audio(codec, sample_fmt);
}

JNIEXPORT jlong JNICALL Java_com_tutk_libmediaconvert_MediaConvert_nativeCreateAudioDecoder(
        JNIEnv *env, jclass cls, jint codec, jint sample_rate, jint sample_fmt, jint channel_fmt)
{
    return create_audio(codec, sample_fmt);
}

JNIEXPORT void JNICALL Java_com_tutk_libmediaconvert_MediaConvert_nativeReleaseAudioEncoder(
        JNIEnv *env, jclass cls, jlong handle)
{
    release_handle(handle);
}

JNIEXPORT void JNICALL Java_com_tutk_libmediaconvert_MediaConvert_nativeReleaseAudioDecoder(
        JNIEnv *env, jclass cls, jlong handle)
{
    release_handle(handle);
}

/* PCM in, one G.711 byte per sample out (or PCM copied); returns the bytes written, -1 on error. */
JNIEXPORT jint JNICALL Java_com_tutk_libmediaconvert_MediaConvert_nativeEncodeAudio(
        JNIEnv *env, jclass cls, jlong handle, jbyteArray inBuf, jint inSize, jbyteArray outBuf)
{
    audio_ctx *ctx = (audio_ctx *) (intptr_t) handle;
    int width, n, i;
    jbyte *in, *out;
    if (ctx == NULL) return -1;
    width = ctx->sample_fmt == SAMPLE_FMT_8 ? 1 : 2;
    n = ctx->codec == CODEC_PCM ? inSize : inSize / width;
    if (n > (*env)->GetArrayLength(env, outBuf) || inSize > (*env)->GetArrayLength(env, inBuf)) return -1;
    in = (*env)->GetByteArrayElements(env, inBuf, NULL);
    out = (*env)->GetByteArrayElements(env, outBuf, NULL);
    for (i = 0; i < n; i++) {
        if (ctx->codec == CODEC_PCM) out[i] = in[i];
        else {
            int s = read_sample((unsigned char *) in, i, ctx->sample_fmt);
            out[i] = (jbyte) (ctx->codec == CODEC_G711U ? linear_to_ulaw(s) : linear_to_alaw(s));
        }
    }
    (*env)->ReleaseByteArrayElements(env, inBuf, in, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, outBuf, out, 0);
    return n;
}

/* G.711 bytes in, PCM out (or PCM copied); returns the bytes written, -1 on error. */
JNIEXPORT jint JNICALL Java_com_tutk_libmediaconvert_MediaConvert_nativeDecodeAudio(
        JNIEnv *env, jclass cls, jlong handle, jbyteArray inBuf, jint inSize, jbyteArray outBuf)
{
    audio_ctx *ctx = (audio_ctx *) (intptr_t) handle;
    int width, n, i;
    jbyte *in, *out;
    if (ctx == NULL) return -1;
    width = ctx->sample_fmt == SAMPLE_FMT_8 ? 1 : 2;
    n = ctx->codec == CODEC_PCM ? inSize : inSize * width;
    if (n > (*env)->GetArrayLength(env, outBuf) || inSize > (*env)->GetArrayLength(env, inBuf)) return -1;
    in = (*env)->GetByteArrayElements(env, inBuf, NULL);
    out = (*env)->GetByteArrayElements(env, outBuf, NULL);
    if (ctx->codec == CODEC_PCM) memcpy(out, in, n);
    else for (i = 0; i < inSize; i++) {
        unsigned char c = (unsigned char) in[i];
        write_sample((unsigned char *) out, i, ctx->sample_fmt,
                     ctx->codec == CODEC_G711U ? ulaw_to_linear(c) : alaw_to_linear(c));
    }
    (*env)->ReleaseByteArrayElements(env, inBuf, in, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, outBuf, out, 0);
    return n;
}

JNIEXPORT jlong JNICALL Java_com_tutk_libmediaconvert_MediaConvert_nativeCreateVideoDecoder(
        JNIEnv *env, jclass cls, jint codec)
{
    int *ctx;
    if (codec < 0x4C || codec > 0x50) return 0;
    ctx = malloc(sizeof(int));
    *ctx = codec;
    return (jlong) (intptr_t) ctx;
}

JNIEXPORT void JNICALL Java_com_tutk_libmediaconvert_MediaConvert_nativeReleaseVideoDecoder(
        JNIEnv *env, jclass cls, jlong handle)
{
    release_handle(handle);
}

/* No picture decoder stands in here: reports that no frame came out. */
JNIEXPORT jint JNICALL Java_com_tutk_libmediaconvert_MediaConvert_nativeDecodeVideo(
        JNIEnv *env, jclass cls, jlong handle, jbyteArray inBuf, jint inSize, jbyteArray outBuf, jintArray outSize)
{
    jint zero = 0;
    if (handle == 0) return -1;
    (*env)->SetIntArrayRegion(env, outSize, 0, 1, &zero);
    return 0;
}
