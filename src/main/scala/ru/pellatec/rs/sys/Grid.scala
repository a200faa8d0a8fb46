/*
 * Maps a rectangle split into cols by rows equal cells to cell indexes that pack the column into
 * the high 16 bits and the row into the low 16 bits. snapToLesser and snapToGreater turn a query
 * rectangle into cell ranges in two ways: indexes returns a flat list that also includes cells the
 * rectangle's edges only touch, and indexesIntervals returns one Range per column covering only
 * the cells the rectangle reaches into.
 */
package ru.pellatec.rs.sys

class Grid(val left: Double, val top: Double, val right: Double, val bottom: Double, val cols: Int, val rows: Int) {
  case class Bound(left: Double, top: Double, right: Double, bottom: Double)

  val width: Double = right - left
  val height: Double = bottom - top
  /**
   * Tolerance in cell units, not coordinate units, for deciding that a coordinate lies on a cell
   * boundary.
   */
  val epsilon: Double = 0.001

  private val cellWidth: Double  = width / cols
  private val cellHeight: Double = height / rows
  private val skipLine: Long     = math.round(width / cellWidth)

  final protected val VALUE = 2
  /**
   * Shift that puts the column above the 16-bit row field, so only columns and rows up to 65535
   * round-trip through indexToXy.
   */
  final protected val POWER = 16

  /**
   * Example: on a 0..100 square with 10 by 10 cells, xyToIndex(3, 2) gives Bound(30, 20, 40, 30).
   */
  def bounds(index: Int): Bound = {
    val (x, y) = indexToXy(index)

    val boundLeft = left + (cellWidth * x)
    val boundTop = top + (cellHeight * y)

    Bound(
      left = boundLeft,
      top = boundTop,
      right = boundLeft + cellWidth,
      bottom = boundTop + cellHeight
    )
  }

  /**
   * Checks only the first and last index, which must be in order, at most one column and one row
   * apart.
   */
  def isNeighbor(indexes: Seq[Int]): Boolean = {
    val start = indexToXy(indexes.head)
    val end = indexToXy(indexes.last)
    assert(end._1 - start._1 >= 0)
    assert(end._2 - start._2 >= 0)
    end._1 - start._1 < 2 && end._2 - start._2 < 2
  }

  /**
    * Square to indexes conversion
    */
  def indexes(left: Double, top: Double, right: Double, bottom: Double): Seq[Int] =
    indexesFor(left, top, right, bottom, this.left, this.top)

  private def indexesFor(left: Double, top: Double, right: Double, bottom: Double, gridLeft: Double, gridTop: Double): Seq[Int] = {
    // Cells whose edge the rectangle only touches are included: with 10-unit cells, x from 20 to
    // 40 gives columns 1 to 4, and 25 to 35 gives 2 to 3.
    val leftCell = snapToLesser((left - gridLeft) / cellWidth)
    val topCell = snapToLesser((top - gridTop) / cellHeight)
    val rightCell = snapToGreater((right - gridLeft) / cellWidth)
    val bottomCell = snapToGreater((bottom - gridTop) / cellHeight)

    val indexes = for {
      y <- topCell to bottomCell
      x <- leftCell to rightCell
    } yield xyToIndex(x, y)

    // An inverted rectangle yields no cells, so the cell at its left-top corner is returned
    // instead.
    if (indexes.isEmpty) Seq(xyToIndex(leftCell, topCell))
    else indexes
  }

  def indexesIntervals(left: Double, top: Double, right: Double, bottom: Double): Iterator[Range] =
    indexesIntervalsIterator(left, top, right, bottom, this.left, this.top)

  private def indexesIntervalsIterator(left: Double, top: Double, right: Double, bottom: Double, gridLeft: Double, gridTop: Double): Iterator[Range] = {
    // The opposite snapping keeps only cells the rectangle reaches into: 20 to 40 gives columns 2
    // to 3.
    val leftCell = snapToGreater((left - gridLeft) / cellWidth)
    val topCell = snapToGreater((top - gridTop) / cellHeight)
    val rightCell = snapToLesser((right - gridLeft) / cellWidth)
    val bottomCell = snapToLesser((bottom - gridTop) / cellHeight)

    val xIterator = Iterator.from(leftCell).takeWhile(_ <= rightCell)

    // Rows sit in the low bits, so one column's cells are consecutive ints and form a single Range
    // with an exclusive end.
    for {
      x <- xIterator
    } yield Range(xyToIndex(x, topCell), xyToIndex(x, bottomCell) + 1)
  }

  def indexesIntervalsExtended(left: Double, top: Double, right: Double, bottom: Double, extend: Int): Iterator[Range] =
    indexesIntervalsIteratorExtended(left, top, right, bottom, extend, this.left, this.top)

  private def indexesIntervalsIteratorExtended(left: Double, top: Double, right: Double, bottom: Double, extend: Int, gridLeft: Double, gridTop: Double): Iterator[Range] = {
    // The same ranges as indexesIntervals, widened by extend cells on every side.
    val leftCell = snapToGreater((left - gridLeft) / cellWidth) - extend
    val topCell = snapToGreater((top - gridTop) / cellHeight) - extend
    val rightCell = snapToLesser((right - gridLeft) / cellWidth) + extend
    val bottomCell = snapToLesser((bottom - gridTop) / cellHeight) + extend

    val xIterator = Iterator.from(leftCell).takeWhile(_ <= rightCell)

    for {
      x <- xIterator
    } yield Range(xyToIndex(x, topCell), xyToIndex(x, bottomCell) + 1)
  }

  private def snapToLesser(value: Double): Int = {
    val floor = math.floor(value).toInt
    if (value - floor <= epsilon) floor - 1 else floor
  }

  private def snapToGreater(value: Double): Int = {
    val ceil = math.ceil(value).toInt
    if (ceil - value <= epsilon) ceil else ceil - 1
  }

  /**
    * Index from x,y
    */
  def xyToIndex(x: Int, y: Int): Int = {
    (x << POWER) | y & 0x0000FFFF
  }

  /**
    * Index to x,y
    */
  def indexToXy(xy: Int): (Int, Int) = {
    ((xy >> POWER) & 0x0000FFFF, xy & 0x0000FFFF)
  }
}
