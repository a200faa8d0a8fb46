/* Stand-in for the native library "modelmaker": the natives of cpp.geometry.ModelMaker (geometry
 * blobs turned into points, segments and triangles), ru.pellatec.render._native.Camera (an
 * orthographic camera, one scaled unit a pixel) and ru.pellatec.render._native.SldStyles (sld.c). */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include "sld.h"

/* ---- ModelMaker ---- */

static double gridLeft, gridTop, cellWidth, cellHeight;

typedef struct {
    int type, layer;
    double originX, originY;   /* left/top corner of the blob's grid cell */
    int pairs;
    float *xy;
    float height;
} Blob;

typedef struct {
    float *data;
    int size, capacity;
} Floats;

typedef struct {
    Floats triangles, lines, points;
    float height;
    int layer;
} Model;

static void push(Floats *floats, double x, double y) {
    if (floats->size + 3 > floats->capacity) {
        floats->capacity = floats->capacity * 2 + 48;
        floats->data = realloc(floats->data, floats->capacity * sizeof(float));
    }
    floats->data[floats->size++] = (float) x;
    floats->data[floats->size++] = (float) y;
    floats->data[floats->size++] = 0;
}

static jfloatArray toArray(JNIEnv *env, Floats *floats) {
    jfloatArray array = (*env)->NewFloatArray(env, floats->size);
    (*env)->SetFloatArrayRegion(env, array, 0, floats->size, floats->data);
    return array;
}

JNIEXPORT void JNICALL Java_cpp_geometry_ModelMaker_initializeGrid(JNIEnv *env, jclass cls,
        jdouble left, jdouble top, jdouble right, jdouble bottom, jint columns, jint rows) {
    gridLeft = left;
    gridTop = top;
    cellWidth = (right - left) / columns;
    cellHeight = (bottom - top) / rows;
}

JNIEXPORT jlong JNICALL Java_cpp_geometry_ModelMaker_contsruct(JNIEnv *env, jclass cls) {
    return (jlong) (intptr_t) calloc(1, sizeof(int));
}

JNIEXPORT void JNICALL Java_cpp_geometry_ModelMaker_dispose(JNIEnv *env, jclass cls, jlong handle) {
    free((void *) (intptr_t) handle);
}

/* data is a little-endian float count, then x,y pairs relative to the cell, then an optional
 * height. */
JNIEXPORT jlong JNICALL Java_cpp_geometry_ModelMaker_makeBlob(JNIEnv *env, jclass cls,
        jlong geometryId, jint type, jint layer, jint gridId, jbyteArray data) {
    Blob *blob = calloc(1, sizeof(Blob));
    blob->type = type;
    blob->layer = layer;
    blob->originX = gridLeft + cellWidth * ((gridId >> 16) & 0xFFFF);
    blob->originY = gridTop + cellHeight * (gridId & 0xFFFF);
    jsize length = (*env)->GetArrayLength(env, data);
    jint count = 0;
    if (length >= 4) (*env)->GetByteArrayRegion(env, data, 0, 4, (jbyte *) &count);
    if (count < 0 || 4 + (jlong) count * 4 > length) count = 0;
    float *floats = malloc(count * sizeof(float) + 1);
    (*env)->GetByteArrayRegion(env, data, 4, count * 4, (jbyte *) floats);
    blob->pairs = count / 2;
    blob->xy = floats;
    blob->height = count % 2 ? floats[count - 1] : 0;
    return (jlong) (intptr_t) blob;
}

JNIEXPORT void JNICALL Java_cpp_geometry_ModelMaker_disposeBlob(JNIEnv *env, jclass cls, jlong handle) {
    Blob *blob = (Blob *) (intptr_t) handle;
    free(blob->xy);
    free(blob);
}

/* Vertices come out relative to the offset. */
JNIEXPORT jlong JNICALL Java_cpp_geometry_ModelMaker_makeModel(JNIEnv *env, jclass cls,
        jlong handle, jlongArray blobs, jdouble offsetX, jdouble offsetY) {
    Model *model = calloc(1, sizeof(Model));
    jsize count = (*env)->GetArrayLength(env, blobs);
    jlong *handles = (*env)->GetLongArrayElements(env, blobs, NULL);
    for (jsize b = 0; b < count; b++) {
        Blob *blob = (Blob *) (intptr_t) handles[b];
        int n = blob->pairs;
        double x[n + 1], y[n + 1];
        for (int i = 0; i < n; i++) {
            x[i] = blob->originX + blob->xy[2 * i] - offsetX;
            y[i] = blob->originY + blob->xy[2 * i + 1] - offsetY;
        }
        if (blob->height > model->height) model->height = blob->height;
        model->layer = blob->layer;
        if (blob->type == 0) {
            for (int i = 0; i < n; i++) push(&model->points, x[i], y[i]);
        } else if (blob->type == 1) {
            for (int i = 0; i + 1 < n; i++) {
                push(&model->lines, x[i], y[i]);
                push(&model->lines, x[i + 1], y[i + 1]);
            }
        } else if (blob->type == 2) {
            if (n > 1 && x[0] == x[n - 1] && y[0] == y[n - 1]) n--;   /* closed ring */
            for (int i = 1; i + 1 < n; i++) {
                push(&model->triangles, x[0], y[0]);
                push(&model->triangles, x[i], y[i]);
                push(&model->triangles, x[i + 1], y[i + 1]);
            }
            for (int i = 0; i < n && n > 1; i++) {
                push(&model->lines, x[i], y[i]);
                push(&model->lines, x[(i + 1) % n], y[(i + 1) % n]);
            }
        }
    }
    (*env)->ReleaseLongArrayElements(env, blobs, handles, JNI_ABORT);
    return (jlong) (intptr_t) model;
}

JNIEXPORT void JNICALL Java_cpp_geometry_ModelMaker_disposeModel(JNIEnv *env, jclass cls, jlong handle, jlong modelHandle) {
    Model *model = (Model *) (intptr_t) modelHandle;
    free(model->triangles.data);
    free(model->lines.data);
    free(model->points.data);
    free(model);
}

#define MODEL(handle) ((Model *) (intptr_t) (handle))

JNIEXPORT jfloatArray JNICALL Java_cpp_geometry_ModelMaker_modelTriangles(JNIEnv *env, jclass cls, jlong handle) {
    return toArray(env, &MODEL(handle)->triangles);
}

JNIEXPORT jfloatArray JNICALL Java_cpp_geometry_ModelMaker_modelLines(JNIEnv *env, jclass cls, jlong handle) {
    return toArray(env, &MODEL(handle)->lines);
}

JNIEXPORT jfloatArray JNICALL Java_cpp_geometry_ModelMaker_modelPoints(JNIEnv *env, jclass cls, jlong handle) {
    return toArray(env, &MODEL(handle)->points);
}

JNIEXPORT jstring JNICALL Java_cpp_geometry_ModelMaker_modelLabel(JNIEnv *env, jclass cls, jlong handle) {
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jfloat JNICALL Java_cpp_geometry_ModelMaker_modelHeight(JNIEnv *env, jclass cls, jlong handle) {
    return MODEL(handle)->height;
}

JNIEXPORT jint JNICALL Java_cpp_geometry_ModelMaker_modelLayerId(JNIEnv *env, jclass cls, jlong handle) {
    return MODEL(handle)->layer;
}

/* ---- Camera: orthographic, looking along f from `distance` behind the target; yaw 180 has
 * north up on the screen, pitch 90 looks straight down. Points in and out are unscaled. ---- */

typedef struct {
    double target[3], scale[3], right[3], up[3], forward[3], distance;
    int width, height;
} Camera;

#define CAMERA(handle) ((Camera *) (intptr_t) (handle))

static double dot(const double *a, const double *b) {
    return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
}

static jfloatArray unscaled(JNIEnv *env, const Camera *camera, const double *points, int count) {
    float values[6];
    for (int i = 0; i < count * 3; i++) values[i] = (float) (points[i] / camera->scale[i % 3]);
    jfloatArray array = (*env)->NewFloatArray(env, count * 3);
    (*env)->SetFloatArrayRegion(env, array, 0, count * 3, values);
    return array;
}

/* The scaled world point on the target's plane under viewport pixel (x, y). */
static void screenPoint(const Camera *camera, double x, double y, double *point) {
    for (int i = 0; i < 3; i++)
        point[i] = camera->target[i] + camera->right[i] * (x - camera->width / 2.0) + camera->up[i] * (camera->height / 2.0 - y);
}

JNIEXPORT jlong JNICALL Java_ru_pellatec_render__1native_Camera_00024_createCameraHandle(JNIEnv *env, jobject self,
        jfloat minPlane, jfloat maxPlane, jdouble targetX, jdouble targetY, jdouble targetZ,
        jdouble scaleX, jdouble scaleY, jdouble scaleZ, jfloat yaw, jfloat pitch, jfloat distance,
        jint width, jint height, jfloat fov) {
    Camera *camera = calloc(1, sizeof(Camera));
    double p = pitch * M_PI / 180, a = (yaw - 180) * M_PI / 180;
    double right[3] = {1, 0, 0}, up[3] = {0, sin(p), cos(p)}, forward[3] = {0, cos(p), -sin(p)};
    double *from[3] = {right, up, forward}, *to[3] = {camera->right, camera->up, camera->forward};
    for (int v = 0; v < 3; v++) {
        to[v][0] = from[v][0] * cos(a) - from[v][1] * sin(a);
        to[v][1] = from[v][0] * sin(a) + from[v][1] * cos(a);
        to[v][2] = from[v][2];
    }
    camera->target[0] = targetX; camera->target[1] = targetY; camera->target[2] = targetZ;
    camera->scale[0] = scaleX; camera->scale[1] = scaleY; camera->scale[2] = scaleZ;
    camera->distance = distance;
    camera->width = width;
    camera->height = height;
    return (jlong) (intptr_t) camera;
}

JNIEXPORT void JNICALL Java_ru_pellatec_render__1native_Camera_00024_destroyCameraHandle(JNIEnv *env, jobject self, jlong handle) {
    free(CAMERA(handle));
}

/* (pixel x, pixel y, depth along the view from the target's plane) */
JNIEXPORT jfloatArray JNICALL Java_ru_pellatec_render__1native_Camera_00024_project(JNIEnv *env, jobject self,
        jlong handle, jfloat x, jfloat y, jfloat z) {
    Camera *camera = CAMERA(handle);
    double d[3] = {x * camera->scale[0] - camera->target[0], y * camera->scale[1] - camera->target[1], z * camera->scale[2] - camera->target[2]};
    float values[3] = {camera->width / 2.0 + dot(d, camera->right), camera->height / 2.0 - dot(d, camera->up), dot(d, camera->forward)};
    jfloatArray array = (*env)->NewFloatArray(env, 3);
    (*env)->SetFloatArrayRegion(env, array, 0, 3, values);
    return array;
}

JNIEXPORT jfloatArray JNICALL Java_ru_pellatec_render__1native_Camera_00024_unproject(JNIEnv *env, jobject self,
        jlong handle, jfloat x, jfloat y, jfloat z) {
    Camera *camera = CAMERA(handle);
    double point[3];
    screenPoint(camera, x, y, point);
    for (int i = 0; i < 3; i++) point[i] += camera->forward[i] * z;
    return unscaled(env, camera, point, 1);
}

/* Two points of the ray through pixel (x, y): one on the eye's plane, one on the plane z = height. */
JNIEXPORT jfloatArray JNICALL Java_ru_pellatec_render__1native_Camera_00024_getLineToPlane(JNIEnv *env, jobject self,
        jlong handle, jfloat x, jfloat y, jfloat height) {
    Camera *camera = CAMERA(handle);
    double points[6];
    screenPoint(camera, x, y, points);
    for (int i = 0; i < 3; i++) points[i] -= camera->forward[i] * camera->distance;
    double t = (height * camera->scale[2] - points[2]) / camera->forward[2];
    for (int i = 0; i < 3; i++) points[3 + i] = points[i] + camera->forward[i] * t;
    return unscaled(env, camera, points, 2);
}

JNIEXPORT jfloatArray JNICALL Java_ru_pellatec_render__1native_Camera_00024_getEye(JNIEnv *env, jobject self, jlong handle) {
    Camera *camera = CAMERA(handle);
    double eye[3];
    for (int i = 0; i < 3; i++) eye[i] = camera->target[i] - camera->forward[i] * camera->distance;
    return unscaled(env, camera, eye, 1);
}

/* ---- SldStyles ---- */

#define STYLES(handle) ((Sld *) (intptr_t) (handle))

static jintArray layerIds(JNIEnv *env, const Sld *sld, int only3d, int visibleOnly, double height) {
    jint ids[sld->count + 1];
    int count = 0;
    for (int i = 0; i < sld->count; i++)
        if ((!only3d || sld->layers[i].is3d) && (!visibleOnly || sld_visible(sld, height, i))) ids[count++] = sld->layers[i].id;
    jintArray array = (*env)->NewIntArray(env, count);
    (*env)->SetIntArrayRegion(env, array, 0, count, ids);
    return array;
}

JNIEXPORT jlong JNICALL Java_ru_pellatec_render__1native_SldStyles_00024_handleFromFile(JNIEnv *env, jobject self, jstring filename) {
    const char *path = (*env)->GetStringUTFChars(env, filename, NULL);
    Sld *sld = sld_read(path);
    if (!sld) (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/FileNotFoundException"), path);
    (*env)->ReleaseStringUTFChars(env, filename, path);
    return (jlong) (intptr_t) sld;
}

JNIEXPORT void JNICALL Java_ru_pellatec_render__1native_SldStyles_00024_destroyHandle(JNIEnv *env, jobject self, jlong handle) {
    sld_free(STYLES(handle));
}

JNIEXPORT jintArray JNICALL Java_ru_pellatec_render__1native_SldStyles_00024_visibleLayerIds(JNIEnv *env, jobject self, jlong handle, jfloat height) {
    return layerIds(env, STYLES(handle), 0, 1, height);
}

JNIEXPORT jintArray JNICALL Java_ru_pellatec_render__1native_SldStyles_00024_all3dLayers(JNIEnv *env, jobject self, jlong handle) {
    return layerIds(env, STYLES(handle), 1, 0, 0);
}

JNIEXPORT jintArray JNICALL Java_ru_pellatec_render__1native_SldStyles_00024_allLayers(JNIEnv *env, jobject self, jlong handle) {
    return layerIds(env, STYLES(handle), 0, 0, 0);
}
