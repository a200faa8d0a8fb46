/*
 * End-to-end and unit checks of tile rendering at zoom 15 for tile (19000, 9800). Before the class
 * runs, the companion writes a geometry database with a road and a 3D building in the tile's
 * north-west cell and a land range on its south-east cell. It also writes a label database whose
 * cells name one another in a chain. Tests fetch PNG tiles through TestData.get and read pixels by
 * mapping Mercator points into the 256 pixel image. Others call DefaultGeometriesBlobFactory
 * directly to read the serialized chunks, or follow the label recursion through Raw.
 */
package ru.pellatec.rs.action

import java.io.{ByteArrayInputStream, File}
import java.nio.{ByteBuffer, ByteOrder}
import java.nio.file.Files
import javax.imageio.ImageIO

import org.junit.Assert._
import org.junit.{BeforeClass, Test}
import ru.pellatec.TestData
import ru.pellatec.TestData._
import ru.pellatec.grid.Grid16
import ru.pellatec.rs.activerecord.{Grid, Raw}
import ru.pellatec.rs.crs.CRS
import ru.pellatec.rs.factory.DefaultGeometriesBlobFactory
import ru.pellatec.sqlite3.Connection

import scala.concurrent.Await
import scala.concurrent.duration._
import scala.util.Try

object GetTileTest {
  private val folder = new File(sys.env("DATABASE_FOLDER"))
  val (x, y) = (19000, 9800)
  val bounds = CRS.tileBounds(15, x, y)
  private def cellAt(px: Double, py: Double) = Grid16.indexes(px, py, px, py).next()
  // the north-west cell of the tile holds the geometry, the south-east one is land
  val geometryCell = cellAt(bounds.minX + 10, bounds.maxY - 10)
  val landCell = cellAt(bounds.maxX - 10, bounds.minY + 10)
  // labels: the tile's cell names one 10 columns east, which names the next, and so on
  val labelCells = (0 to 3).map(step => geometryCell + (step * 10 << 16))

  @BeforeClass def createDatabases(): Unit = {
    val geometries = database(new File(folder, "geometry.db"))
    insert(geometries, "insert into grid_config values (?, ?, ?, ?, ?, ?)", Grid16.left, Grid16.top, Grid16.right, Grid16.bottom, Grid16.rows, Grid16.cols)
    // A type 1 model is a line, here along y 300 from x 100 to 500 in layer 2 with id 10.
    val road = cellBlob(2, 10, 1 -> geometry(100, 300, 500, 300))
    // A type 2 model is a polygon, a 100 by 100 ring with height 30, here in layer 1 with id 20.
    val building = cellBlob(1, 20, 2 -> geometry(100, 100, 200, 100, 200, 200, 100, 200, 100, 100, 30))
    insert(geometries, "insert into blob_content values (1, ?)", road ++ building)
    insert(geometries, "insert into blob values (?, 1)", geometryCell)
    // from and to are equal, so only landCell is land.
    insert(geometries, "insert into land_range values (?, ?)", landCell, landCell)
    val labels = database(new File(sys.env("DATABASE_LABELCOORDS")))
    labelCells.zip(labelCells.tail).foreach { case (cell, named) =>
      // Cells 0 to 2 each get a layer 2 blob with a 14-byte type 7 payload whose third field is
      // the next cell, while the last cell has no row of its own.
      insert(labels, "insert into grid_blobs15 values (?, ?)", cell, cellBlob(2, cell, 7 -> little(14).putShort(1).putInt(1).putInt(named).putInt(0).array))
    }
  }
}

class GetTileTest {
  import GetTileTest._

  private def pixel(image: java.awt.image.BufferedImage, px: Double, py: Double) =
    // x is measured from the tile's left edge and y down from its top edge, both scaled by 256
    // over the tile's size.
    image.getRGB(((px - bounds.minX) / CRS.tileSize(15) * 256).toInt, ((bounds.maxY - py) / CRS.tileSize(15) * 256).toInt)

  private def tile(path: String) = {
    val (status, contentType, body) = TestData.get(path)
    assertEquals((200, "image/png"), (status, contentType))
    ImageIO.read(new ByteArrayInputStream(body))
  }

  @Test def tileIsAPngOfTheGeometryAndTheLand(): Unit = {
    val image = tile(s"/15/$x/$y")
    assertEquals((256, 256), (image.getWidth, image.getHeight))
    val corner = Grid16.bounds(geometryCell)
    val road = pixel(image, corner.left + 300, corner.top + 300)
    val land = pixel(image, bounds.maxX - 300, bounds.minY + 300)
    // Both the road and the land pixels are opaque (alpha 255) and differ in colour.
    assertEquals((0xFF, 0xFF), (road >>> 24, land >>> 24))
    assertNotEquals(road, land)
    // A point 200 from the road and clear of the building is fully transparent.
    assertEquals(0, pixel(image, corner.left + 300, corner.top + 500) >>> 24)
  }

  @Test def tileAnswers500WhenTheRendererCannotStart(): Unit = {
    // a server started outside the repository root finds no etc/styles.sld for its renderer
    val port = "18081"
    // A second JVM runs Boot with the same classpath and native library path, but in a new
    // temporary working folder.
    val server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dport=" + port,
      "-Djava.library.path=" + System.getProperty("java.library.path"), "-cp", System.getProperty("java.class.path"), "ru.pellatec.Boot")
      .directory(Files.createTempDirectory("elsewhere").toFile).inheritIO().start()
    try {
      // Polls up to 150 times, 200 ms apart, so for about 30 seconds at most; a 404 for / counts
      // as up, because get reads the error stream instead of throwing.
      Iterator.continually(Try(TestData.get("/", port))).take(150).takeWhile(_.isFailure).foreach(_ => Thread.sleep(200))
      // If the server never came up, this call throws and the test fails.
      assertEquals(500, TestData.get(s"/15/$x/$y", port)._1)
    } finally server.destroy()
  }

  @Test def tileWithoutDataIsAnEmptyPng(): Unit = {
    // Tile x + 9 is expected to hold none of the written data, so every pixel must have alpha 0.
    val image = tile(s"/15/${x + 9}/$y")
    assertTrue((0 until 256).forall(px => (0 until 256).forall(py => image.getRGB(px, py) >>> 24 == 0)))
  }

  /** (geometry id, layer id) of each serialized chunk. */
  private def chunks(layers: Seq[Long]) = {
    // Extracts the whole tile at zoom 15 for the given layers; the trailing false asks for
    // unpadded output, as the serialize test shows.
    val data = Await.result(DefaultGeometriesBlobFactory.extract(bounds.minX, bounds.minY, bounds.maxX, bounds.maxY, layers, Nil, 15)(false), 10.seconds)
    val buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
    Iterator.continually(buffer.position()).takeWhile(_ < data.length).map { start =>
      // Each chunk starts with its int length, with the geometry id at offset 4 and the layer id
      // at offset 12; the length moves the position on to the next chunk.
      val chunk = (buffer.getLong(start + 4), buffer.getLong(start + 12))
      buffer.position(start + buffer.getInt(start))
      chunk
    }.toList
  }

  @Test def layersNotVisibleAtTheZoomAreLeftOutOfTheSerializedData(): Unit = {
    // at zoom 13 etc/styles.sld hides the buildings (layer 1): the renderer hands layers 2 and 3
    val visible = chunks(Seq(2, 3))
    assertTrue(visible.contains((10L, 2L)))
    assertFalse(visible.exists(_._2 == 1))
    // Once layer 1 is handed in, the building's chunk appears, so extract itself does not drop it
    // at zoom 15.
    assertTrue(chunks(Seq(1, 2, 3)).contains((20L, 1L)))
  }

  @Test def labelRecursionFollowsTheCellsThatLabelsName(): Unit = {
    val geometries = Connection.sqlite(new File(sys.env("DATABASE_FOLDER"), "geometry.db").getPath)
    val labels = Connection.sqlite(sys.env("DATABASE_LABELCOORDS"))
    // Starts from the tile's bounds on layer 2 at zoom 15, using the grid of the geometry
    // database; labelCells(0) itself is not expected back, and labelCells(3) is not reached.
    val found = Raw.gridLabelsForBounds(bounds.minX, bounds.minY, bounds.maxX, bounds.maxY, Set(2), 15)(Grid.load(geometries), labels)
    // two recursion steps (application.conf): the cells named from the tile and from those
    assertEquals(Set(labelCells(1), labelCells(2)), found.flatten.map(_.gridId).toSet)
  }

  @Test def serializeWritesHeaderThenEachBlobPaddedWhenAligned(): Unit = {
    val raw = Raw(7, 3, 2, Array[Byte](1, 2, 3, 4, 5), 42)
    def expected(padding: Int) = {
      // Total length, the two ids and a blob count of 1 make the header, and the blob adds 42, 2,
      // its data length and the data: 4+8+8+4+4+4+4+5 = 41 bytes.
      val buffer = little(41 + padding).putInt(41 + padding).putLong(7).putLong(3).putInt(1)
      buffer.putInt(42).putInt(2).putInt(5).put(raw.data).array
    }
    // Aligned output pads the 41 bytes with 3 zero bytes to 44, and its length field counts them;
    // unaligned output stays at 41.
    assertArrayEquals(expected(3), DefaultGeometriesBlobFactory.serialize(Seq(List(raw)))(true))
    assertArrayEquals(expected(0), DefaultGeometriesBlobFactory.serialize(Seq(List(raw)))(false))
  }
}
