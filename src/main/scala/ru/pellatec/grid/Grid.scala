/*
 * Splits a rectangle into rows by cols cells counted from the top-left corner. Each cell is named
 * by one Int, with the column in the high 16 bits and the row in the low 16. bounds turns an index
 * into its cell rectangle, and indexes lists the cells a rectangle covers. Grid16 has 65536 cells
 * each way, so every column and row fits in 16 bits.
 */
package ru.pellatec.grid

object Grid {
  case class Bound(left: Double, top: Double, right: Double, bottom: Double)
}

class Grid(val left: Double, val top: Double, val right: Double, val bottom: Double, val rows: Int, val cols: Int) {

  import Grid._

  val width = right - left

  val height = bottom - top

  /**
   * Zero, so the snap functions treat only exact whole cell positions as edges.
   */
  val epsilon = 0

  @inline
  private final val cellWidth: Double = width / cols

  @inline
  private final val cellHeight: Double = height / rows

  @inline
  private final val skipLine: Long = Math.round(width / cellWidth);

  def bounds(index: Int) = {
    val (x, y) = indexToXy(index)
    val boundLeft = left + cellWidth * x
    val boundTop = top + cellHeight * y
    Bound(boundLeft, boundTop, boundLeft + cellWidth, boundTop + cellHeight)
  }

  /**
   * Looks only at the first and last index and is true when they differ by at most one column and
   * one row.
   */
  def isNeighbor(indexes: Seq[Int]) = {
    val start = indexToXy(indexes.head)
    val end = indexToXy(indexes.last)
    assert(end._1 - start._1 >= 0)
    assert(end._2 - start._2 >= 0)
    end._1 - start._1 < 2 && end._2 - start._2 < 2
  }

  def indexes(bound: Bound): Iterator[Int] = indexes(bound.left, bound.top, bound.right, bound.bottom)

  def indexes(left: Double,
              top: Double,
              right: Double,
              bottom: Double): Iterator[Int] = {
    val indexes = indexesIterator(left, top, right, bottom, this.left, this.top)
    assert(indexes nonEmpty)
    indexes
  }

  //(0,0) - top, left grid
  @inline
  private def indexesIterator(left: Double,
                              top: Double,
                              right: Double,
                              bottom: Double,
                              gridLeft: Double,
                              gridTop: Double) = {
    // With cellWidth 10, left 15 gives cell 1 and right 30 gives cell 2, so a rectangle ending on
    // a cell edge stops before that cell. If left and right are both 30, the range is empty and
    // the single fallback cell 3 is used.
    val leftCell = snapToGreater((left - gridLeft) / cellWidth)
    val topCell = snapToGreater((top - gridTop) / cellHeight)
    val rightCell = snapToLesser((right - gridLeft) / cellWidth)
    val bottomCell = snapToLesser((bottom - gridTop) / cellHeight)

    val yIterator = Iterator.from(topCell).takeWhile(_ <= bottomCell)

    val indexes = for (y <- yIterator;
                       x <- Iterator.from(leftCell).takeWhile(_ <= rightCell))
      yield xyToIndex(x, y)
    if (indexes nonEmpty) {
      indexes
    } else
      Iterator(xyToIndex(leftCell, topCell))
  }

  //TODO make correct for negative numbers, used floor instead truncate
  @inline
  private def snapToLesser(value: Double) = {
    val floor = Math.floor(value).toInt
    if (value - floor <= epsilon) {
      floor - 1
    } else
      floor
  }

  @inline
  private def snapToGreater(value: Double) = {
    val ceil = Math.ceil(value).toInt
    if (ceil - value <= epsilon) {
      ceil
    } else
      ceil - 1
  }

  @inline
  def xyToIndex(x: Int, y: Int) = ((x << 16) | (y & 0xFFFF))

  /**
   * The mask removes the sign that columns of 32768 and up put in the top bit.
   */
  @inline
  def indexToXy(xy: Int) = ((xy >> 16) & 0xFFFF, xy & 0xFFFF)

}

object Grid16 extends Grid(-20037508.34279, -20037508.34279, 20037508.34279, 20037508.34279, Math.pow(2, 16).toInt, Math.pow(2, 16).toInt)
