/*
 * Loads the render section of application.conf once; camera settings are built then, but recursion
 * steps are reread on each call.
 */
package ru.pellatec.rs

import com.typesafe.config.ConfigFactory

/**
 * Built-in render settings from application.conf.
 */
object RenderConfig {
  private val config = ConfigFactory.load().getConfig("render")

  val cameraSettings = CameraSettings(config.getConfig("camera"))

  def getRecursionSteps: Int = config.getInt("recursionSteps")
}
