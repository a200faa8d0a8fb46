package ru.pellatec.rs

import com.typesafe.config.Config

/**
 * Camera of the renderer: zooms it serves, and the pitch it takes above `slopePitchZoomLevel`.
 */
case class CameraSettings(zoomRange: Range, slopePitchZoomLevel: Int, slopePitchDegrees: Double, defaultPitchDegrees: Double)

object CameraSettings {
  def apply(config: Config): CameraSettings = CameraSettings(
    config.getInt("minZoom") to config.getInt("maxZoom"),
    config.getInt("slopePitchZoomLevel"),
    config.getDouble("slopePitchDegrees"),
    config.getDouble("defaultPitchDegrees")
  )
}
