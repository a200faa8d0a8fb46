/*
 * Wraps a native camera handle. The handle is created once from Settings in the constructor. Eye,
 * projection, unprojection and line-to-plane queries pass that handle to native calls and turn the
 * float or double arrays they return into Vec3 tuples. The handle stays live until free is called,
 * which withSettings does around its block through WithResource.
 */
package ru.pellatec.render

import ru.pellatec.model.ModelMaker.{Vec2, Vec3}
import ru.pellatec.render._native.{Camera => NativeCamera}
import ru.pellatec.wrappers.WithResource

import scala.collection.JavaConversions._

object Camera {

  case class Rotation(pitch: Float, yaw: Float)

  case class Settings(rotation: Rotation,
                      target: Vec3,
                      scale: Vec3,
                      size: (Int, Int),
                      fov: Float,
                      minPlane: Float,
                      maxPlane: Float,
                      distance: Float
                     )

  def withSettings[T](settings: Settings)(block: Camera => T): T = {
    val camera = new Camera(settings)
    WithResource[Camera, T](camera, _.free)(block)
  }
}

class Camera(settings: Camera.Settings) {
  /**
   * Arguments go out flattened in the order the native call expects: yaw comes before pitch, and
   * size is split into its two ints.
   */
  private final val handle = NativeCamera.createCameraHandle(
    settings.minPlane, settings.maxPlane,
    settings.target._1, settings.target._2, settings.target._3,
    settings.scale._1, settings.scale._2, settings.scale._3,
    settings.rotation.yaw, settings.rotation.pitch, settings.distance,
    settings.size._1, settings.size._2, settings.fov
  )

  def getEye: Vec3 = array2Vec3(NativeCamera.getEye(handle))

  def project(vec: Vec3): Vec3 = array2Vec3(NativeCamera.project(handle, vec._1.toFloat, vec._2.toFloat, vec._3.toFloat))

  def unproject(vec: Vec3): Vec3 = array2Vec3(NativeCamera.unproject(handle, vec._1.toFloat, vec._2.toFloat, vec._3.toFloat))

  def getLineToPlane(vec: Vec2, height: Float): (Vec3, Vec3) = {
    val result = NativeCamera.getLineToPlane(handle, vec._1.toFloat, vec._2.toFloat, height)
    // The flat native result is cut into triples of the form x, y, z; the first two become the
    // line's endpoints, so it must hold at least six values.
    val vecs = result.grouped(3).map(array2Vec3(_: Array[Float])).toList
    vecs(0) -> vecs(1)
  }

  def free = NativeCamera.destroyCameraHandle(handle)

  /**
   * Only the first three elements are read; any further values are ignored.
   */
  private def array2Vec3(array: Array[Float]): Vec3 =
    (array(0).toDouble, array(1).toDouble, array(2).toDouble)
  private def array2Vec3(array: Array[Double]): Vec3 =
    (array(0), array(1), array(2))

}
