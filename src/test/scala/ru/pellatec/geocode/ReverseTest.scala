/*
 * End-to-end checks of the /reverse endpoint against a geocoder database that is built before the
 * class runs. The companion object writes one Grid16 cell holding a place point and a 30 high 3D
 * building. It also writes their JSON documents and a geocoder.conf into the folder that
 * JS_CONFIGURATION_HOME names. The tests then send requests through TestData.get, which starts the
 * server on first use, and key each answered geocode by the document's name. Points are given as
 * offsets from the cell's corner, so the expected distances stay easy to check.
 */
package ru.pellatec.geocode

import java.io.{File, PrintWriter}

import org.json4s._
import org.json4s.jackson.JsonMethods
import org.junit.Assert._
import org.junit.{BeforeClass, Test}
import ru.pellatec.TestData
import ru.pellatec.TestData._
import ru.pellatec.converter.EPSG3395Converter
import ru.pellatec.grid.Grid16

object ReverseTest {
  private val folder = new File(sys.env("JS_CONFIGURATION_HOME"))
  /**
   * next() takes the first cell that indexes gives for a zero-sized box at a point near
   * 55.75,37.62 in world Mercator.
   */
  private val cell = Grid16.indexes(4187000, 7470000, 4187000, 7470000).next()
  private val corner = Grid16.bounds(cell)

  /** lat,lon of a point given relative to the cell's left/top corner. */
  def latlon(x: Double, y: Double): String = {
    // Offsets are in EPSG:3395 units and are added to the corner's left and top.
    val latLon = EPSG3395Converter.epsg3395To4326(corner.left + x, corner.top + y)
    // The "lat,lon" string serves both as a query value and, split again, as the expected
    // coordinates.
    latLon(0) + "," + latLon(1)
  }

  @BeforeClass def createDatabase(): Unit = {
    val connection = database(new File(folder, "geocoder.db"))
    // grid_config gets Grid16's own bounds and size, so the server maps the cell index back to the
    // same area.
    insert(connection, "insert into grid_config values (?, ?, ?, ?, ?, ?)", Grid16.left, Grid16.top, Grid16.right, Grid16.bottom, Grid16.rows, Grid16.cols)
    // a place (layer 3) at (310, 500); a 30 high building (3D layer 1) over 250..350 both ways
    val place = cellBlob(3, 100, 0 -> geometry(310, 500))
    // There are eleven floats: a closed 100 by 100 ring over 250..350 and, last, the height 30.
    val building = cellBlob(1, 200, 2 -> geometry(250, 250, 350, 250, 350, 350, 250, 350, 250, 250, 30))
    // Both cell blobs are concatenated into one content row, and the blob row points the cell at
    // that content id 1.
    insert(connection, "insert into blob_content values (1, ?)", place ++ building)
    insert(connection, "insert into blob values (?, 1)", cell)
    Seq(100 -> "place", 200 -> "building").foreach { case (id, name) =>
      // The ids match the object ids written into the cell blobs, so each found geometry can be
      // answered with its document.
      insert(connection, "insert into document_content values (?, ?)", id, s"""{"name": "$name"}""")
      insert(connection, "insert into document values (?, 1, ?)", id, id)
    }
    // The connection is closed before the server opens the same file.
    connection.jdbc.close()
    val config = new PrintWriter(new File(folder, "geocoder.conf"))
    // sldPath is relative, so it resolves against the server's working folder.
    config.println(s"""databaseFolder = "${folder.getPath}"\ndatabaseFiles = "geocoder.db"\nsldPath = "etc/styles.sld"""")
    // Zooms above 16 get the 60 degree pitch, which the wall test below depends on.
    config.println("camera { minZoom = 0, maxZoom = 20, slopePitchZoomLevel = 16, slopePitchDegrees = 60, defaultPitchDegrees = 90 }")
    config.close()
  }
}

class ReverseTest {
  import ReverseTest.latlon

  /**
   * Turns the JSON array of documents into a map from name to geocode fields; if a name is
   * answered twice, only the last one is kept.
   */
  private def reverse(query: String): Map[String, Map[String, Double]] = {
    val (status, contentType, body) = TestData.get("/reverse?token=x&locale=ru&" + query)
    assertEquals((200, "application/json"), (status, contentType))
    implicit val formats = DefaultFormats
    JsonMethods.parse(new String(body, "UTF-8")).extract[List[JObject]].map { document =>
      (document \ "name").extract[String] -> (document \ "geocode").extract[Map[String, Double]]
    }.toMap
  }

  private def assertGeocode(lat: Double, lon: Double, distance: Double, geocode: Map[String, Double]): Unit = {
    assertEquals(lat, geocode("lat"), 1e-9)
    assertEquals(lon, geocode("lon"), 1e-9)
    // lat and lon must echo the query almost exactly, while the computed distance gets a looser
    // tolerance.
    assertEquals(distance, geocode("distance"), 1e-3)
  }

  @Test def answersTheDocumentsNearThePointsWithTheNearestPointAndDistance(): Unit = {
    // a lies 10 west of the place at (310, 500), and b lies in the middle of the building.
    val (a, b) = (latlon(300, 500), latlon(300, 300))
    val documents = reverse(s"latlon=$a&latlon=$b")
    assertEquals(Set("place", "building"), documents.keySet)
    // distances are scaled by 0.57; b lies inside the building
    val Array(latA, lonA) = a.split(",").map(_.toDouble)
    val Array(latB, lonB) = b.split(",").map(_.toDouble)
    assertGeocode(latA, lonA, 10 * 0.57, documents("place"))
    assertGeocode(latB, lonB, 0, documents("building"))
  }

  @Test def answers400ForMissingParameters500ForOtherErrorsAnd404ForOtherPaths(): Unit = {
    // Each request drops or spoils one parameter, and when both token and locale are missing,
    // token is the one reported.
    assertEquals((400, "Param 'token' is missing\n"), statusAndText("/reverse?latlon=55.75,37.62"))
    assertEquals((400, "Param 'latlon' is missing\n"), statusAndText("/reverse?token=x&locale=ru"))
    // A latlon list whose values all fail to parse counts as missing.
    assertEquals((400, "Param 'latlon' is missing\n"), statusAndText("/reverse?token=x&locale=ru&latlon=abc&latlon=55.7"))
    assertEquals((400, "Param 'locale' is missing\n"), statusAndText("/reverse?token=x&latlon=55.75,37.62"))
    // An unparsable zoom is not treated as missing, so it falls through to the 500 answer.
    assertEquals(500, statusAndText(s"/reverse?token=x&locale=ru&latlon=${latlon(300, 300)}&zoom=abc")._1)
    // /reverse/more has one segment more than the /reverse route, so no route matches it.
    assertEquals(404, statusAndText("/reverse/more")._1)
  }

  private def statusAndText(path: String) = {
    val (status, _, body) = TestData.get(path)
    (status, new String(body, "UTF-8"))
  }

  @Test def zoomLeavesOutLayersHiddenAtItsHeight(): Unit = {
    assertEquals(Set("place"), reverse(s"latlon=${latlon(300, 300)}&zoom=10").keySet)
    assertEquals(Set("place", "building"), reverse(s"latlon=${latlon(300, 300)}&zoom=14").keySet)
  }

  @Test def cameraRayThroughWallOfA3dBuildingGivesDistanceZero(): Unit = {
    // 20 north of the building: its wall hides the point from the pitched camera of zoom 17
    val c = latlon(300, 370)
    // Without a zoom, and at zoom 15, which is not above 16, the distance stays the flat 20 to the
    // wall, scaled.
    assertEquals(20 * 0.57, reverse(s"latlon=$c")("building")("distance"), 1e-3)
    assertEquals(0, reverse(s"latlon=$c&zoom=17")("building")("distance"), 1e-9)
    assertEquals(20 * 0.57, reverse(s"latlon=$c&zoom=15")("building")("distance"), 1e-3)
  }
}
