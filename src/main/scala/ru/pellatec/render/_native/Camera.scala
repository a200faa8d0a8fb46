/*
 * JNI declarations for a native camera. createCameraHandle returns a Long handle that every other
 * call takes first, and destroyCameraHandle releases it. Calls fail until the native library is
 * loaded.
 */
package ru.pellatec.render._native

object Camera {
  @native def createCameraHandle(minPlane: Float, maxPlane: Float, targetX: Double, targetY: Double, targetZ: Double, scaleX: Double, scaleY: Double, scaleZ: Double, yawDegrees: Float, pitchDegrees: Float, distance: Float, width: Int, height: Int, fovDegrees: Float): Long
  @native def destroyCameraHandle(handle: Long): Unit
  @native def project(handle: Long, x: Float, y: Float, z: Float): Array[Float]
  @native def unproject(handle: Long, x: Float, y: Float, z: Float): Array[Float]
  @native def getLineToPlane(handle: Long, x: Float, y: Float, height: Float): Array[Float]
  @native def getEye(handle: Long): Array[Float]
}
