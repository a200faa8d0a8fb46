/*
 * Loads SLD style data from a file's absolute path into a native handle. Both layer sets are read
 * once at construction, visibleLayerIds queries per height, and free releases the handle.
 */
package ru.pellatec.render

import java.io.File

import ru.pellatec.render._native.{SldStyles => NativeStyles}

class SldStyles(file: File) {

  private final val handle = NativeStyles.handleFromFile(file.getAbsolutePath)

  final val all3dLayers = NativeStyles.all3dLayers(handle).toSet

  final val allLayers = NativeStyles.allLayers(handle).toSet

  def visibleLayerIds(height: Float): Array[Int] = NativeStyles.visibleLayerIds(handle, height)

  def free = NativeStyles.destroyHandle(handle)

}
