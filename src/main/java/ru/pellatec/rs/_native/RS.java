package ru.pellatec.rs._native;

public class RS {
    static {
        // Runs once when the class is initialised, so every native method below is bound before
        // any instance exists; if the library cannot be found, class loading fails.
        System.loadLibrary("rs");
    }

    /**
     * Opaque native pointer; zero means nothing was created or close() has run, and every method
     * except isReady() and close() assumes it is non-zero.
     */
    private long handle;

    public RS(String fonts, int width, int height, int screenDpi, int fontSize) {
        this.handle = createRenderFactory(fonts, width, height, screenDpi, fontSize);
    }

    public boolean isReady() {
        // The zero check comes first so the native call never receives a released or failed
        // handle.
        return handle != 0 && isRenderFactoryReady(handle);
    }

    public long[] visibleLayers(double scale) {
        // Asserts only run when enabled, so a zero handle otherwise goes straight to native code.
        assert (handle != 0);
        return visibleLayers(handle, scale);
    }

    public long[] visibleStyles(double scale) {
        assert (handle != 0);
        return visibleStyles(handle, scale);
    }

    public void prepareData(byte[] data, double x, double y, double width, double height, double angle, double scale) {
        assert (handle != 0);
        prepareData(handle, data, x, y, width, height, angle, scale);
    }

    public long renderImage() {
        assert (handle != 0);
        return renderImage(handle);
    }

    public byte[] imageToPng(long image, int colorScheme) {
        assert (handle != 0);
        return imageToPng(handle, image, colorScheme);
    }

    /**
     * Images returned by renderImage() are native memory and must be released here while the
     * factory is still open.
     */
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
        // Passes the handle even if it is already zero, so calling close() twice relies on the
        // native side accepting zero.
        dispose(handle);
        handle = 0;
    }

    public static native GLInfo getGLInfo();

    public static native void configureGrid(double minX, double minY, double maxX, double maxY, int w, int h);

    private static native long createRenderFactory(String path, int width, int height, int screenDpi, int fontSize);
    private static native boolean isRenderFactoryReady(long RS);
    private static native long[] visibleLayers(long RS, double scale);
    private static native long[] visibleStyles(long RS, double scale);
    private static native void prepareData(long RS, byte[] data, double x, double y, double width, double height, double angle, double scale);
    private static native void beginSession(long RS);
    private static native void endSession(long RS);
    private static native long renderImage(long RS);
    private static native byte[] imageToPng(long RS, long image, int colorScheme);
    private static native void disposeImage(long RS, long image);
    private static native void dispose(long RS);
}
