/*
 * Declares static native entry points that exchange data as long handles: makeModel takes a
 * handle, an array of blob handles and an X/Y offset, and the returned model handle is read by the
 * model accessors.
 */
package cpp.geometry;

public class ModelMaker  {

  /**
   * Always returns true, without checking any native state.
   */
  public static boolean isReady() {
    return true;
  }

  // Grid
  public static native void initializeGrid(double minX, double minY, double maxX, double maxY, int columns, int rows);

  // Model
  public static native long contsruct();

  public static native void dispose(long handle);

  // Blob
  public static native long makeBlob(long geometryId, int geometryType, int layerId, int gridId, byte[] data);

  public static native void disposeBlob(long blob);

  // Model
  public static native long makeModel(long handle, long[] blobs, double offsetX, double offsetY);

  /**
   * Needs both the outer handle and the model handle.
   */
  public static native void disposeModel(long handle, long modelHandle);

  public static native float [] modelTriangles(long modelHandle);

  public static native float [] modelLines(long modelHandle);

  public static native float [] modelPoints(long modelHandle);

  public static native String modelLabel(long modelHandle);

  public static native float modelHeight(long modelHandle);

  public static native int modelLayerId(long modelHandle);
}
