/*
 * Turns the nearest coordinate and distance from GeometryUtils.distance into a JSON object with
 * lat, lon and distance, or JNothing when there is none.
 */
package ru.pellatec.geocode

import ru.pellatec.model.ModelMaker._
import org.json4s.JNothing
import org.json4s.JsonDSL._

object GeometryJsonUtils {

  def distance(coordinates: Seq[Coordinate], geometry: Geometry) = {
    val nearest = GeometryUtils.distance(coordinates, geometry)
    nearest.map(x => ("lat" -> x._1.lat) ~ ("lon" -> x._1.lon) ~ ("distance" -> x._2)).getOrElse(JNothing)
  }

}
