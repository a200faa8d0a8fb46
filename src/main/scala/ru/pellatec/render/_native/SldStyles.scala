/*
 * JNI declarations for styles read from a file into a native handle. The handle is queried for
 * layer ids and freed with destroyHandle.
 */
package ru.pellatec.render._native

object SldStyles {
  @native def handleFromFile(filename: String): Long
  @native def destroyHandle(handle: Long): Unit
  @native def visibleLayerIds(handle: Long, height: Float): Array[Int]
  @native def all3dLayers(handle: Long): Array[Int]
  @native def allLayers(handle: Long): Array[Int]
}
