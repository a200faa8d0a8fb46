/*
 * Converts between projected world coordinates and zoom/x/y tile indices on a square grid from
 * EPSG3395_WORLD_MIN to EPSG3395_WORLD_MAX, where each zoom doubles the tiles per axis.
 */
package ru.pellatec.rs.crs

import scala.math._

object CRS {

  final val EPSG3395_WORLD_MIN = -20037508.34279
  final val EPSG3395_WORLD_MAX = 20037508.34279
  final val WORLD_SIZE = EPSG3395_WORLD_MAX * 2

  case class Bounds(minX: Double, minY: Double, maxX: Double, maxY: Double) {
    def centerX = (maxX + minX) / 2

    def centerY = (maxY + minY) / 2

    /**
     * A size of zero or less returns these bounds unchanged instead of shrinking them.
     */
    def enlarge(size: Double): Bounds = if (size > 0) {
      val half = size / 2
      Bounds(minX - half, minY - half, maxX + half, maxY + half)
    } else {
      this
    }
  }

  // Tile rows grow downwards, so the y axis is inverted
  def tileBounds(zoom: Int, x: Int, y: Int) = {
    val tileOffset = EPSG3395_WORLD_MIN
    val tileSize = this.tileSize(zoom)
    Bounds(
      x * tileSize + tileOffset,
      -((y + 1) * tileSize + tileOffset),
      (x + 1) * tileSize + tileOffset,
      -(y * tileSize + tileOffset)
    )
  }

  def tileSize(zoom: Int) = WORLD_SIZE / tilesCount(zoom)

  def tilesCount(zoom: Int) = pow(2, zoom)

  def tile(zoom: Int, x: Double, y: Double): (Int, Int) = {
    val tilesCount = this.tilesCount(zoom)
    // For zoom 1 (two tiles per axis), x = 0 gives (0 - MIN) / WORLD_SIZE * 2 = 1, so tileX is 1.
    // Points outside the world give indices outside 0 until tilesCount.
    val tileX = floor((x - EPSG3395_WORLD_MIN) / WORLD_SIZE * tilesCount)
    // Counted from the top edge so that rows grow downwards, like in tileBounds.
    val tileY = floor((EPSG3395_WORLD_MAX - y) / WORLD_SIZE * tilesCount)
    (tileX.toInt, tileY.toInt)
  }
}
