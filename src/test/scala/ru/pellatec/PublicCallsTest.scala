/*
 * Checks public calls directly, without the HTTP server: redirect rules, parsing of stored
 * geometry blobs, the nearest-coordinate JSON and the conversion between lat/lon and world
 * Mercator. Each test builds its inputs inline, with blobs from TestData.geometry, and compares
 * them against hand-worked numbers.
 */
package ru.pellatec

import com.vividsolutions.jts.geom.{LineString, Point, Polygon}
import org.json4s.{DefaultFormats, JNothing}
import org.junit.Assert._
import org.junit.Test
import ru.pellatec.TestData.geometry
import ru.pellatec.converter.EPSG3395Converter
import ru.pellatec.geocode.{Coordinate, GeometryJsonUtils}
import ru.pellatec.model.ModelMaker.Geometry
import ru.pellatec.rs.db.RedirectRule
import ru.pellatec.rs.sys.SqliteGeometryParser

class PublicCallsTest {

  @Test def redirectRuleFillsThePatternOfAListedZoom(): Unit = {
    // Zoom 18 has a pattern whose host starts with one of a, b or c, while zoom 17 has no rule and
    // so gives None.
    assertTrue(RedirectRule.redirectFor(18, 5, 7).get.matches("""http://[abc]\.localhost:8000/18/5/7"""))
    assertEquals(None, RedirectRule.redirectFor(17, 5, 7))
  }

  @Test def parserBuildsPointLineAndPolygonFromStoredBlobs(): Unit = {
    val point = SqliteGeometryParser.parse(0, geometry(1, 2)).get.asInstanceOf[Point]
    assertEquals((1.0, 2.0), (point.getX, point.getY))
    // The line from (0,0) to (3,4) has length 5, the hypotenuse of a 3-4-5 triangle.
    assertEquals(5.0, SqliteGeometryParser.parse(1, geometry(0, 0, 3, 4)).get.asInstanceOf[LineString].getLength, 1e-9)
    val ring = geometry(0, 0, 2, 0, 2, 3, 0, 3, 0, 0)
    // The ring is a 2 by 3 rectangle, closed by repeating its first point, so its area is 6.
    assertEquals(6.0, SqliteGeometryParser.parse(2, ring).get.asInstanceOf[Polygon].getArea, 1e-9)
    // The parser builds nothing for type 3, even from a valid ring.
    assertEquals(None, SqliteGeometryParser.parse(3, ring))
  }

  @Test def distanceGivesTheNearestCoordinateAsJson(): Unit = {
    val coordinates = Seq(Coordinate(1, 2, 0, 0), Coordinate(3, 4, 10, 0))
    // distances are scaled by 0.57: a point 3 from the second coordinate and a line 5 from both
    val geometry = Geometry(Array(), Array((10d, 3d, 0d)), Array((0d, 5d, 0d), (10d, 5d, 0d)), "", 0, 2)
    implicit val formats = DefaultFormats
    val nearest = GeometryJsonUtils.distance(coordinates, geometry).extract[Map[String, Double]]
    // lat and lon come from the first two fields of the chosen Coordinate, while the distance is
    // measured from its x and y.
    assertEquals((3.0, 4.0), (nearest("lat"), nearest("lon")))
    assertEquals(3 * 0.57, nearest("distance"), 1e-9)
    // a line 2 from the first coordinate is nearer than the point
    val withNearerLine = geometry.copy(lines = Array((-5d, 2d, 0d), (0d, 2d, 0d)))
    val nearestToLine = GeometryJsonUtils.distance(coordinates, withNearerLine).extract[Map[String, Double]]
    assertEquals((1.0, 2.0, 2 * 0.57), (nearestToLine("lat"), nearestToLine("lon"), nearestToLine("distance")))
    // With all three arrays empty the result is JNothing, not an object.
    assertEquals(JNothing, GeometryJsonUtils.distance(coordinates, Geometry(Array(), Array(), Array(), "", 0, 2)))
  }

  @Test def convertsLatLonToWorldMercatorAndBack(): Unit = {
    val Array(x, y) = EPSG3395Converter.epsg4326To3395(55.75, 37.62)
    // The arguments are lat then lon; x is the easting of lon 37.62 and y the northing of lat
    // 55.75.
    assertEquals(4187839.2436, x, 1e-3)
    assertEquals(7473460.4345, y, 1e-3)
    val Array(lat, lon) = EPSG3395Converter.epsg3395To4326(x, y)
    // The round trip is compared after rounding to nine decimals, which hides the floating error
    // of the inverse.
    assertEquals((55.75, 37.62), (math.rint(lat * 1e9) / 1e9, math.rint(lon * 1e9) / 1e9))
    // Longitudes beyond 180 are clamped, so 200 gives the value for 180, which is π times 6378137.
    assertEquals(20037508.34279, EPSG3395Converter.lonToX(200), 0)
    val parsed = Coordinate.parseLatLon("55.75,37.62").get
    // parseLatLon reads "lat,lon" and also projects the point, giving the same x and y as
    // epsg4326To3395.
    assertEquals((55.75, 37.62, x, y), (parsed.lat, parsed.lon, parsed.x, parsed.y))
    // A lone number and non-numeric parts both give None instead of throwing.
    assertEquals((None, None), (Coordinate.parseLatLon("55.7"), Coordinate.parseLatLon("a,b")))
  }
}
