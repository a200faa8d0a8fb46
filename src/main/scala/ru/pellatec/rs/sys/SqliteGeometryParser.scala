/*
 * Decodes little-endian blobs into JTS geometries with single-precision coordinates. parse handles
 * type codes 0, 1 and 2 and returns None for any other. _parse reads an int count and then float
 * x,y pairs, and passes the coordinates to the point, line or polygon builder.
 */
package ru.pellatec.rs.sys

import java.nio.{ByteOrder, ByteBuffer}

import com.vividsolutions.jts.geom._

object SqliteGeometryParser {
  val factory = new GeometryFactory(new PrecisionModel(PrecisionModel.FLOATING_SINGLE))

  def parse(aType: Int, blob: Array[Byte]): Option[Geometry] = {
    aType match {
      case 0 => Some(_parse(aType, blob))
      case 1 => Some(_parse(aType, blob))
      case 2 => Some(_parse(aType, blob))
      case _ => None
    }
  }

  def _parse(aType: Int, blob: Array[Byte]): Geometry = {
    val buffer = ByteBuffer.wrap(blob).order(ByteOrder.LITTLE_ENDIAN)

    val length = buffer.getInt()
    // The count is in floats, so a count of 6 gives 3 coordinates.
    val points: Array[Coordinate] = new Array[Coordinate](length / 2)
    for (i <- 0 to points.length - 1) {
      val (x, y) = (buffer.getFloat(), buffer.getFloat())
      points(i) = new Coordinate(x, y)
    }

    aType match {
      case 0 => makePoint(points)
      case 1 => makeLineString(points)
      case 2 => makePolygon(points)
    }
  }

  /**
   * Only the first coordinate is used.
   */
  def makePoint(points: Array[Coordinate]): Geometry = factory.createPoint(points(0))

  def makeLineString(points: Array[Coordinate]): Geometry = factory.createLineString(points)

  def makePolygon(points: Array[Coordinate]): Geometry = {
    // The polygon has no holes; its shell is the coordinate ring exactly as read.
    val interior: Array[LinearRing] = new Array[LinearRing](0)
    val exterior: LinearRing = factory.createLinearRing(points)
    factory.createPolygon(exterior, interior)
  }
}
