/* Stand-in for the native library "rs", the OpenGL map renderer: a plain software renderer that
 * draws, north up into a width x height RGBA image of the bounds given, each land blob (type 0x12)
 * as its filled grid cell and each geometry blob (types 0, 1, 2) as points, lines and outlines,
 * and encodes the image as PNG with zlib. Layers and their visibility come from styles.sld in the
 * folder it is given (sld.c); pitch, styles' colours and labels are not drawn. */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <zlib.h>
#include "sld.h"

#define LAND_TYPE 0x12

static double gridLeft, gridTop, cellWidth, cellHeight;

static const unsigned char LAND[4] = {0xEE, 0xEA, 0xDD, 0xFF};
static const unsigned char GEOMETRY[4] = {0x30, 0x30, 0x40, 0xFF};

typedef struct {
    Sld *styles;
    int width, height;
    unsigned char *data;
    int size;
    double minX, minY, maxX, maxY;
} Render;

typedef struct {
    int width, height;
    unsigned char *rgba;
} Image;

#define RENDER(handle) ((Render *) (intptr_t) (handle))
#define IMAGE(handle) ((Image *) (intptr_t) (handle))

static int32_t readInt(const unsigned char *at) {
    int32_t value;
    memcpy(&value, at, 4);
    return value;
}

static void plot(Image *image, int x, int y, const unsigned char *color) {
    if (x >= 0 && y >= 0 && x < image->width && y < image->height) memcpy(image->rgba + 4 * (y * image->width + x), color, 4);
}

static double pixelX(const Render *render, double x) {
    return (x - render->minX) / (render->maxX - render->minX) * render->width;
}

static double pixelY(const Render *render, double y) {
    return (render->maxY - y) / (render->maxY - render->minY) * render->height;
}

static void line(Image *image, double x0, double y0, double x1, double y1) {
    double steps = fmin(ceil(fmax(fabs(x1 - x0), fabs(y1 - y0))), 1e6);
    for (double i = 0; i <= steps; i++) {
        double t = steps > 0 ? i / steps : 0;
        plot(image, (int) floor(x0 + (x1 - x0) * t), (int) floor(y0 + (y1 - y0) * t), GEOMETRY);
    }
}

/* One blob of a chunk: land cells when land is set, geometry otherwise. */
static void drawBlob(const Render *render, Image *image, int gridId, int type, const unsigned char *data, int length, int land) {
    double left = gridLeft + cellWidth * ((gridId >> 16) & 0xFFFF), top = gridTop + cellHeight * (gridId & 0xFFFF);
    if (land && type == LAND_TYPE) {
        int x0 = (int) ceil(pixelX(render, left) - 0.5), x1 = (int) ceil(pixelX(render, left + cellWidth) - 0.5);
        int y0 = (int) ceil(pixelY(render, top + cellHeight) - 0.5), y1 = (int) ceil(pixelY(render, top) - 0.5);
        for (int y = y0 < 0 ? 0 : y0; y < y1 && y < image->height; y++)
            for (int x = x0 < 0 ? 0 : x0; x < x1 && x < image->width; x++) plot(image, x, y, LAND);
    } else if (!land && type >= 0 && type <= 2 && length >= 4) {
        int count = readInt(data);
        if (count < 0 || 4 + (int64_t) count * 4 > length) return;
        int pairs = count / 2;
        double x[pairs + 1], y[pairs + 1];
        for (int i = 0; i < pairs; i++) {
            float fx, fy;
            memcpy(&fx, data + 4 + 8 * i, 4);
            memcpy(&fy, data + 8 + 8 * i, 4);
            x[i] = pixelX(render, left + fx);
            y[i] = pixelY(render, top + fy);
        }
        if (type == 0) {
            for (int i = 0; i < pairs; i++) line(image, x[i] - 1, y[i], x[i] + 1, y[i]), line(image, x[i], y[i] - 1, x[i], y[i] + 1);
        } else {
            for (int i = 0; i + 1 < pairs; i++) line(image, x[i], y[i], x[i + 1], y[i + 1]);
            if (type == 2 && pairs > 2) line(image, x[pairs - 1], y[pairs - 1], x[0], y[0]);
        }
    }
}

/* Chunks as GeometriesBlobFactory.serialize writes them (unaligned): int chunk length, long
 * geometry id, long layer id, int blob count, then per blob int cell id, int type, int length, data. */
static void drawChunks(const Render *render, Image *image, int land) {
    int position = 0;
    while (position + 24 <= render->size) {
        const unsigned char *chunk = render->data + position;
        int length = readInt(chunk), count = readInt(chunk + 20), at = 24;
        if (length < 24 || position + length > render->size) return;
        for (int i = 0; i < count && at + 12 <= length; i++) {
            int blobLength = readInt(chunk + at + 8);
            if (blobLength < 0 || at + 12 + blobLength > length) break;
            drawBlob(render, image, readInt(chunk + at), readInt(chunk + at + 4), chunk + at + 12, blobLength, land);
            at += 12 + blobLength;
        }
        position += length;
    }
}

JNIEXPORT jobject JNICALL Java_ru_pellatec_rs__1native_RS_getGLInfo(JNIEnv *env, jclass cls) {
    jclass info = (*env)->FindClass(env, "ru/pellatec/rs/_native/GLInfo");
    jmethodID init = (*env)->GetMethodID(env, info, "<init>", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;JLjava/lang/String;I)V");
    jstring none = (*env)->NewStringUTF(env, "stand-in");
    return (*env)->NewObject(env, info, init, none, none, (*env)->NewStringUTF(env, "software stand-in renderer"),
                             (jlong) 0, (*env)->NewStringUTF(env, ""), (jint) 4096);
}

JNIEXPORT void JNICALL Java_ru_pellatec_rs__1native_RS_configureGrid(JNIEnv *env, jclass cls,
        jdouble left, jdouble top, jdouble right, jdouble bottom, jint rows, jint cols) {
    gridLeft = left;
    gridTop = top;
    cellWidth = (right - left) / cols;
    cellHeight = (bottom - top) / rows;
}

JNIEXPORT jlong JNICALL Java_ru_pellatec_rs__1native_RS_createRenderFactory(JNIEnv *env, jclass cls,
        jstring folder, jint vboSize, jint width, jint height, jint samples) {
    Render *render = calloc(1, sizeof(Render));
    const char *path = (*env)->GetStringUTFChars(env, folder, NULL);
    char styles[strlen(path) + 12];
    strcpy(styles, path);
    strcat(styles, "/styles.sld");
    (*env)->ReleaseStringUTFChars(env, folder, path);
    render->styles = sld_read(styles);
    render->width = width;
    render->height = height;
    return (jlong) (intptr_t) render;
}

JNIEXPORT jboolean JNICALL Java_ru_pellatec_rs__1native_RS_isRenderFactoryReady(JNIEnv *env, jclass cls, jlong handle) {
    return RENDER(handle)->styles != NULL;
}

static jlongArray visible(JNIEnv *env, jlong handle, jdouble height) {
    const Sld *styles = RENDER(handle)->styles;
    jlong ids[styles->count + 1];
    int count = 0;
    for (int i = 0; i < styles->count; i++)
        if (sld_visible(styles, height, i)) ids[count++] = styles->layers[i].id;
    jlongArray array = (*env)->NewLongArray(env, count);
    (*env)->SetLongArrayRegion(env, array, 0, count, ids);
    return array;
}

JNIEXPORT jlongArray JNICALL Java_ru_pellatec_rs__1native_RS_visibleLayers(JNIEnv *env, jclass cls, jlong handle, jdouble height) {
    return visible(env, handle, height);
}

/* Each visible layer has its one style, named by the layer id. */
JNIEXPORT jlongArray JNICALL Java_ru_pellatec_rs__1native_RS_visibleStyles(JNIEnv *env, jclass cls, jlong handle, jdouble height) {
    return visible(env, handle, height);
}

JNIEXPORT void JNICALL Java_ru_pellatec_rs__1native_RS_prepareData(JNIEnv *env, jclass cls, jlong handle,
        jbyteArray data, jdouble minX, jdouble minY, jdouble maxX, jdouble maxY, jdouble viewHeight, jdouble pitch) {
    Render *render = RENDER(handle);
    render->size = (*env)->GetArrayLength(env, data);
    render->data = realloc(render->data, render->size + 1);
    (*env)->GetByteArrayRegion(env, data, 0, render->size, (jbyte *) render->data);
    render->minX = minX;
    render->minY = minY;
    render->maxX = maxX;
    render->maxY = maxY;
}

JNIEXPORT void JNICALL Java_ru_pellatec_rs__1native_RS_beginSession(JNIEnv *env, jclass cls, jlong handle) {
}

JNIEXPORT void JNICALL Java_ru_pellatec_rs__1native_RS_endSession(JNIEnv *env, jclass cls, jlong handle) {
}

JNIEXPORT jlong JNICALL Java_ru_pellatec_rs__1native_RS_renderImage(JNIEnv *env, jclass cls, jlong handle) {
    Render *render = RENDER(handle);
    Image *image = malloc(sizeof(Image));
    image->width = render->width;
    image->height = render->height;
    image->rgba = calloc((size_t) image->width * image->height, 4);
    drawChunks(render, image, 1);
    drawChunks(render, image, 0);
    return (jlong) (intptr_t) image;
}

static unsigned char *chunk(unsigned char *out, const char *type, const unsigned char *data, uint32_t length) {
    unsigned char header[8] = {length >> 24, length >> 16, length >> 8, length, type[0], type[1], type[2], type[3]};
    memcpy(out, header, 8);
    memcpy(out + 8, data, length);
    uint32_t crc = crc32(crc32(0, header + 4, 4), data, length);
    unsigned char tail[4] = {crc >> 24, crc >> 16, crc >> 8, crc};
    memcpy(out + 8 + length, tail, 4);
    return out + 12 + length;
}

JNIEXPORT jbyteArray JNICALL Java_ru_pellatec_rs__1native_RS_imageToPng(JNIEnv *env, jclass cls, jlong handle, jlong imageHandle, jint colorScheme) {
    Image *image = IMAGE(imageHandle);
    uint32_t w = image->width, h = image->height, stride = 4 * w + 1;
    unsigned char *raw = malloc((size_t) stride * h);
    for (uint32_t y = 0; y < h; y++) {
        raw[y * stride] = 0;
        memcpy(raw + y * stride + 1, image->rgba + (size_t) y * 4 * w, 4 * w);
    }
    uLongf packedSize = compressBound(stride * h);
    unsigned char *png = malloc(8 + 25 + 12 + packedSize + 12);
    unsigned char *packed = malloc(packedSize);
    compress2(packed, &packedSize, raw, (uLong) stride * h, Z_DEFAULT_COMPRESSION);
    unsigned char header[13] = {w >> 24, w >> 16, w >> 8, w, h >> 24, h >> 16, h >> 8, h, 8, 6, 0, 0, 0};
    memcpy(png, "\x89PNG\r\n\x1a\n", 8);
    unsigned char *end = chunk(chunk(chunk(png + 8, "IHDR", header, 13), "IDAT", packed, packedSize), "IEND", (const unsigned char *) "", 0);
    jbyteArray array = (*env)->NewByteArray(env, end - png);
    (*env)->SetByteArrayRegion(env, array, 0, end - png, (jbyte *) png);
    free(raw);
    free(packed);
    free(png);
    return array;
}

JNIEXPORT void JNICALL Java_ru_pellatec_rs__1native_RS_disposeImage(JNIEnv *env, jclass cls, jlong handle, jlong imageHandle) {
    Image *image = IMAGE(imageHandle);
    free(image->rgba);
    free(image);
}

JNIEXPORT void JNICALL Java_ru_pellatec_rs__1native_RS_dispose(JNIEnv *env, jclass cls, jlong handle) {
    Render *render = RENDER(handle);
    if (!render) return;
    sld_free(render->styles);
    free(render->data);
    free(render);
}
