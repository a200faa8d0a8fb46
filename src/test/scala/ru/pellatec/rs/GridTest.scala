/*
 * Checks the grid that maps a rectangle onto numbered cells: its config and land ranges loaded
 * from SQLite, the cells and index intervals listed for boxes, index round trips, cell bounds and
 * the tile numbering of CRS. The shared 10 by 10 grid over 0..100 has cells 10 wide, so box edges
 * at multiples of 10 lie on cell borders.
 */
package ru.pellatec.rs

import java.io.File

import com.google.common.collect.ImmutableRangeSet
import org.junit.Assert._
import org.junit.Test
import ru.pellatec.TestData
import ru.pellatec.rs.activerecord.{Grid => GridRecord, Raw}
import ru.pellatec.rs.crs.CRS
import ru.pellatec.rs.sys.Grid

class GridTest {
  private val grid = new Grid(0, 0, 100, 100, cols = 10, rows = 10)

  @Test def loadsGridAndLandRangesFromDatabase(): Unit = {
    implicit val connection = TestData.database(new File("target/grid-test.db"))
    // The values are left, top, right, bottom, rows, cols, so the 4 rows and 8 cols come back
    // swapped in the (cols, rows) check.
    TestData.insert(connection, "insert into grid_config values (?, ?, ?, ?, ?, ?)", -10.0, -20.0, 30.0, 40.0, 4, 8)
    // The ranges 1..5 and 4..9 overlap and merge into one, so with 20..20 two ranges remain.
    Seq((1, 5), (4, 9), (20, 20)).foreach { case (from, to) =>
      TestData.insert(connection, "insert into land_range values (?, ?)", from, to)
    }

    val loaded = GridRecord.load
    assertEquals((-10.0, -20.0, 30.0, 40.0), (loaded.left, loaded.top, loaded.right, loaded.bottom))
    assertEquals((8, 4), (loaded.cols, loaded.rows))

    // Both ends are inclusive, so 9 and 20 are land while 10 and 21 are not.
    val land = Raw.landRangeSet(new ImmutableRangeSet.Builder[Integer]()).build()
    assertEquals(2, land.asRanges.size)
    assertTrue(Seq(1, 9, 20).forall(land.contains(_)))
    assertFalse(Seq(0, 10, 21).exists(land.contains(_)))
  }

  @Test def indexesTakeBorderCellsAndIntervalsLeaveThemOut(): Unit = {
    // outer: edges on the borders at 10 and 30 add the cells across them
    assertEquals(Set(0, 1, 2, 3).flatMap(x => Set(1, 2).map(grid.xyToIndex(x, _))), grid.indexes(10, 15, 30, 25).toSet)
    // inner: cells 1 and 2 of each column, one range a column
    assertEquals(Seq(grid.xyToIndex(1, 1) until grid.xyToIndex(1, 3), grid.xyToIndex(2, 1) until grid.xyToIndex(2, 3)),
      grid.indexesIntervals(10, 10, 30, 30).toSeq)
    // The inner cell 1 of the 10..20 box, widened by one cell each way, covers cells 0 to 2, and
    // the first interval is that of column 0.
    assertEquals(grid.xyToIndex(0, 0) until grid.xyToIndex(0, 3), grid.indexesIntervalsExtended(10, 10, 20, 20, 1).next())
  }

  @Test def indexesRoundTripAndBoundCells(): Unit = {
    // A column far beyond the 10 columns still round-trips, so the index does not wrap at cols.
    assertEquals((40000, 7), grid.indexToXy(grid.xyToIndex(40000, 7)))
    assertEquals(grid.Bound(20, 40, 30, 50), grid.bounds(grid.xyToIndex(2, 4)))
    val world = new ru.pellatec.grid.Grid(0, 0, 100, 100, 10, 10)
    // Unlike the sys grid above, this grid adds no cells across the borders at 10 and 30, which
    // leaves only columns 1 and 2 of row 1.
    assertEquals(Set(world.xyToIndex(1, 1), world.xyToIndex(2, 1)), world.indexes(10, 15, 30, 15.5).toSet)
  }

  @Test def tilesGrowSouthAndEdgesFallIntoTheHigherTile(): Unit = {
    // At zoom 1 the world is 2 by 2 tiles, and the point 0,0 on their shared corner falls into
    // tile (1,1).
    assertEquals((1, 1), CRS.tile(1, 0, 0))
    val bounds = CRS.tileBounds(1, 0, 1)
    // Tile (0,1) spans from the world minimum to 0 on both axes, so row 1 is the southern half.
    assertEquals(CRS.Bounds(CRS.EPSG3395_WORLD_MIN, CRS.EPSG3395_WORLD_MIN, 0, 0), bounds)
    assertEquals((0, 1), CRS.tile(1, bounds.centerX, bounds.centerY))
  }
}
