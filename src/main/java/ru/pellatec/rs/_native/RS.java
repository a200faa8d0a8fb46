/*
 * Wraps a native rendering library in a Java object that owns one opaque factory handle. The
 * constructor creates the factory, and each instance method passes that handle with its arguments
 * to a matching static native method. Rendered images are also native handles, which are turned
 * into PNG bytes and released through the same object.
 */
package ru.pellatec.rs._native;

public class RS {
    static {
        // Runs once when the class initializes; every native method below needs this library, and
        // class loading fails if it is missing.
        System.loadLibrary("rs");
    }

    /**
     * Native pointer from createRenderFactory; zero means no factory was created or close has run.
     */
    private long handle;

    public RS(String folder, int vboSize, int width, int height, int samples) {
        this.handle = createRenderFactory(folder, vboSize, width, height, samples);
    }

    public boolean isReady() {
        // Checking for zero first keeps a cleared handle out of the native readiness query.
        return handle != 0 && isRenderFactoryReady(handle);
    }

    public long[] visibleLayers(double viewHeight) {
        // These asserts run only when assertions are enabled; otherwise a zero handle reaches
        // native code.
        assert (handle != 0);
        return visibleLayers(handle, viewHeight);
    }

    public long[] visibleStyles(double viewHeight) {
        assert (handle != 0);
        return visibleStyles(handle, viewHeight);
    }

    public void prepareData(byte[] data, double minX, double minY, double maxX, double maxY, double viewHeight, double pitch) {
        assert (handle != 0);
        prepareData(handle, data, minX, minY, maxX, maxY, viewHeight, pitch);
    }

    /**
     * The returned image handle is meant for imageToPng and disposeImage on this same instance.
     */
    public long renderImage() {
        assert (handle != 0);
        return renderImage(handle);
    }

    public byte[] imageToPng(long image, int colorScheme) {
        assert (handle != 0);
        return imageToPng(handle, image, colorScheme);
    }

    public void disposeImage(long image) {
        assert (handle != 0);
        disposeImage(handle, image);
    }

    public void beginSession() {
        assert (handle != 0);
        beginSession(handle);
    }

    public void endSession() {
        assert (handle != 0);
        endSession(handle);
    }

    public void close() {
        dispose(handle);
        // Zeroing the handle makes isReady return false afterwards.
        handle = 0;
    }

    public static native GLInfo getGLInfo();

    public static native void configureGrid(double left, double top, double right, double bottom, int rows, int cols);

    private static native long createRenderFactory(String folder, int vboSize, int width, int height, int samples);
    private static native boolean isRenderFactoryReady(long handle);
    private static native long[] visibleLayers(long handle, double viewHeight);
    private static native long[] visibleStyles(long handle, double viewHeight);
    private static native void prepareData(long handle, byte[] data, double minX, double minY, double maxX, double maxY, double viewHeight, double pitch);
    private static native void beginSession(long handle);
    private static native void endSession(long handle);
    private static native long renderImage(long handle);
    private static native byte[] imageToPng(long handle, long image, int colorScheme);
    private static native void disposeImage(long handle, long image);
    private static native void dispose(long handle);
}
