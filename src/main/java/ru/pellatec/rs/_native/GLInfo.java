/*
 * Immutable holder: the constructor sets all six fields once and the getters only return them, so
 * each instance is a fixed snapshot.
 */
package ru.pellatec.rs._native;

/**
 * What the native renderer reports of its OpenGL context.
 */
public class GLInfo {
    private final String vendor;
    private final String version;
    private final String renderer;
    private final long gpuMemorySize;
    private final String extensions;
    private final int maxTextureSize;

    /**
     * Stores each argument as given, with no null or range checks, so the getters return whatever
     * was passed, including null strings or negative numbers.
     */
    public GLInfo(String vendor, String version, String renderer, long gpuMemorySize, String extensions, int maxTextureSize) {
        this.vendor = vendor;
        this.version = version;
        this.renderer = renderer;
        this.gpuMemorySize = gpuMemorySize;
        this.extensions = extensions;
        this.maxTextureSize = maxTextureSize;
    }

    public String getVendor() { return vendor; }

    public String getVersion() { return version; }

    public String getRenderer() { return renderer; }

    public long getGpuMemorySize() { return gpuMemorySize; }

    public String getExtensions() { return extensions; }

    public int getMaxTextureSize() { return maxTextureSize; }
}
