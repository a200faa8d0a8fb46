/*
 * Works out camera settings for each zoom level and gives them to tile request actions. The
 * companion object computes the height, pitch and bounds enlargement for every zoom in the
 * configured range once, at initialization, and stores them in arrays. The trait reads z, x and y
 * from the request and uses the zoom value directly as the index into those arrays.
 */
package ru.pellatec.rs.action

import java.io.File

import xitrum.ActorAction
import ru.pellatec.rs.RenderConfig
import ru.pellatec.rs.crs.CRS

object TileRequest {

  final val EMPTY_TILE = new File(new File(xitrum.root, "public"), "emptyTile.png").getAbsoluteFile.toString

  private final val fov = 45 // угол обзора камеры
  /**
   * The tangent of half the field of view, 22.5 degrees. It must stay above zoomToHeight, which
   * reads it during initialization.
   */
  private final val halfTanFov = math.tan(fov / 2.0 * math.Pi / 180)

  private final val enlargeSizeOnSlope = 100

  // на каких высотах к-камера
  private val zoomToHeight = RenderConfig.cameraSettings.zoomRange.map { zoom =>
    // The camera height is the distance at which a 45 degree view spans one tile. If the tile size
    // were 256, this gives 128 / 0.414, about 309.
    heightForZoom(zoom)
  }.toArray


  // на каком угле к-камера
  private val zoomToPitch = RenderConfig.cameraSettings.zoomRange.map { zoom =>
    pitchForZoom(zoom)
  }.toArray

  // как далеко можно смотреть к-камерой
  private val zoomToEnlarge = RenderConfig.cameraSettings.zoomRange.map { zoom =>
    enlargeForZoom(zoom)
  }.toArray

  private def heightForZoom(zoom: Int): Double = {
    CRS.tileSize(zoom) / 2 / halfTanFov
  }

  private def pitchForZoom(zoom: Int): Double = {
    // Zooms above slopePitchZoomLevel get the slope pitch; that zoom level itself and those below
    // it keep the default pitch.
    if (zoom > RenderConfig.cameraSettings.slopePitchZoomLevel)
      RenderConfig.cameraSettings.slopePitchDegrees
    else
      RenderConfig.cameraSettings.defaultPitchDegrees
  }

  private def enlargeForZoom(zoom: Int): Int = {
    // Only zooms whose pitch differs from the default get the 100 enlargement, so a slope pitch
    // equal to the default gives 0.
    if (pitchForZoom(zoom) != RenderConfig.cameraSettings.defaultPitchDegrees)
      enlargeSizeOnSlope
    else
      0
  }

}

trait TileRequest extends ActorAction {

  lazy val zoom = param[Int]("z")
  lazy val x = param[Int]("x")
  lazy val y = param[Int]("y")
  /**
   * The same "x" and "y" parameters are read again as Double for EPSG coordinates.
   */
  lazy val epsgX = param[Double]("x")
  lazy val epsgY = param[Double]("y")

  lazy val viewHeight = TileRequest.zoomToHeight(zoom)
  lazy val pitch = TileRequest.zoomToPitch(zoom)

  protected def enlargeForZoom(bounds: CRS.Bounds): CRS.Bounds = bounds.enlarge(TileRequest.zoomToEnlarge(zoom))
}
