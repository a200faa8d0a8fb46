/*
 * Pairs a latitude and longitude with projected x and y, stored as a JTS coordinate with z set to
 * 0, and parses "lat,lon" text into one.
 */
package ru.pellatec.geocode

import ru.pellatec.converter.EPSG3395Converter

class Coordinate(val lat: Double, val lon: Double, x: Double, y: Double) extends com.vividsolutions.jts.geom.Coordinate(x, y, 0)

object Coordinate extends Serializable {

  /**
   * Needs exactly two comma-separated parts, and any parse or conversion failure gives None, so
   * "1,2,3" or "a,b" both yield None.
   */
  def parseLatLon(latLon: String) = latLon.split(",") match {
    case Array(lat, lon) => try {
      val xy = EPSG3395Converter.epsg4326To3395(lat.toDouble, lon.toDouble)
      Some(Coordinate(lat.toDouble, lon.toDouble, xy(0), xy(1)))
    } catch {
      case e: Throwable => None
    }
    case _ => None
  }

  def apply(lat: Double, lon: Double, x: Double, y: Double) = new Coordinate(lat, lon, x, y)

}
